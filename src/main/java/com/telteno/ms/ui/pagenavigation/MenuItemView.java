/*
 * Renders one entry of a side menu: a label, an optional icon and a status image. The constructor
 * reads icon, label and a flag from styled attributes and inflates the entry layout. onDraw then
 * picks the label color by state, with pressed taking precedence over selected and selected over
 * normal, and applies the dimming alpha to every visible part. setStatus toggles the status image.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.UiHelper;

public class MenuItemView extends LinearLayout
{
    private final TextView labelView;
    private final ImageView statusView;
    private final ImageView iconView;
    private final int pressedColor;
    private final int selectedColor;
    private final int textColor;
    final boolean enabledFlag;

    private boolean dimmed;

    public MenuItemView(Context context)
    {
        this(context, null, R.attr.leftMenuLayoutStyle);
    }

    public MenuItemView(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.leftMenuLayoutStyle);
    }

    public MenuItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Index 0 is read as the icon resource, with -1 when absent, index 1 as the flag and index
        // 3 as the label; the one-argument constructor passes null attrs.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.attrsFour, 0, 0);

        int drawableRes;
        String label;
        drawableRes = array.getResourceId(0, -1);
        label = array.getString(3);
        enabledFlag = array.getBoolean(1, false);
        array.recycle();

        inflate(context, R.layout.left_menu_item_view, this);

        labelView = (TextView) findViewById(R.id.MenuItemViewLabel);

        // Some menu items don't have an icon.
        if (drawableRes == -1)
        {
            // Without an icon the image container is GONE, so the label takes its space. iconView
            // stays null, which onDraw checks before touching it, and such entries get a different
            // normal text color.
            findViewById(R.id.MenuItemViewImageContainer).setVisibility(GONE);
            getResources();
            textColor = UiHelper.withTwoThirdsAlpha(-1);
            iconView = null;
        }
        else
        {
            iconView = (ImageView) findViewById(R.id.MenuItemViewIcon);
            iconView.setImageResource(drawableRes);
            getResources();
            textColor = -1;
        }

        getResources();
        pressedColor = 0xFF07A3B1;
        getResources();
        selectedColor = 0xFF07A3B1;

        labelView.setText(label);

        statusView = (ImageView) findViewById(R.id.MenuItemViewStatus);

        final StateListDrawable stateListDrawable = new StateListDrawable();
        final int[] pressedState = new int[] { android.R.attr.state_pressed };
        stateListDrawable.addState(pressedState, getResources().getDrawable(android.R.color.transparent));
        setBackground(stateListDrawable);
    }

    public void setStatus(boolean visible)
    {
        // INVISIBLE rather than GONE keeps the status image's space, so the label does not shift
        // when the status toggles.
        statusView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (isPressed())
        {
            labelView.setTextColor(pressedColor);
        }
        else
        if (isSelected())
        {
            labelView.setTextColor(selectedColor);
        }
        else
        {
            labelView.setTextColor(textColor);
        }

        // Unlike GridItemView, dimming applies in every state, pressed and selected included.
        final float alpha = dimmed ? 0.4f : 1f;
        labelView.setAlpha(alpha);
        if (iconView != null)
        {
            iconView.setAlpha(alpha);
        }
        statusView.setAlpha(alpha);

        super.onDraw(canvas);
    }

    public void setDimmed(boolean dimmed)
    {
        this.dimmed = dimmed;
        requestLayout();
    }
}
