/*
 * Draws one tile of the navigation grid: an image above a text label, with an optional exclamation
 * badge, tinted differently while pressed and faded when dimmed. The constructor reads an image
 * and a label from styled attributes, inflates the tile layout into itself and prepares the
 * pressed and normal colors. onDraw applies those colors on every draw, so pressing, releasing and
 * setDimmed show only when the view redraws. NavigationGridManager builds these tiles in code and
 * sets image, text, dimming and badge through the setters.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;

public class GridItemView extends LinearLayout
{
    private String text;
    private int imageResId;
    private ImageView imageView;
    private TextView textView;
    private ColorFilter pressedColorFilter;
    private ColorFilter normalColorFilter;
    private int pressedTextColor;
    private int normalTextColor;

    private boolean dimmed;

    public GridItemView(Context context)
    {
        this(context, null);
    }

    public GridItemView(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.gridMenuLayoutStyle);
    }

    public GridItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        if (attrs != null)
        {
            // Index 0 is read as the image resource and index 2 as the label; -1 is the fallback
            // for a missing image, and the check below skips setItemImage for it.
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.attrsGroupThreeB, defStyle, R.style.attrsGroupThreeA);

            // Get array indices from attrsGroupThree
            imageResId = array.getResourceId(0, -1);
            text = array.getString(2);
            array.recycle();
        }

        inflate(getContext(), R.layout.grid_menu_person, this);

        // Get sub views
        imageView = (ImageView) this.findViewById(R.id.item_image);
        textView = (TextView) this.findViewById(R.id.item_text);

        if (imageResId != -1)
        {
            setItemImage(imageResId);
        }
        setText(text);

        // The state list defines only the pressed state, so the background is empty otherwise.
        // Having a non-null background lets this layout run onDraw, and the pressed state change
        // invalidates it, which is how the colors chosen in onDraw follow the touch.
        final StateListDrawable stateListDrawable = new StateListDrawable();
        final int[] pressedState = new int[] { android.R.attr.state_pressed };
        stateListDrawable.addState(pressedState, getResources().getDrawable(android.R.color.transparent));
        setBackground(stateListDrawable);

        // Pressed state: blue text and icon tint
        getResources();
        pressedTextColor = 0xFF07A3B1;
        // A LightingColorFilter with a zero multiplier replaces each pixel's color with the added
        // color, so the icon becomes a flat silhouette in that color.
        pressedColorFilter = new LightingColorFilter(0x000000, pressedTextColor);
        // Normal state: black text, blue icon tint
        getResources();
        normalTextColor = 0xFF000000;
        getResources();
        normalColorFilter = new LightingColorFilter(0x000000, 0xFF07A3B1);
    }

    public void setItemImage(int id)
    {
        imageView.setImageResource(id);
    }

    public void setText(int id)
    {
        textView.setText(id);
    }

    public void setText(String text)
    {
        textView.setText(text);
    }

    public void setExclamationVisibility(int visibility)
    {
        ImageView exclamationImageView = (ImageView) findViewById(R.id.circleImage);
        exclamationImageView.setVisibility(visibility);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (isPressed())
        {
            imageView.setColorFilter(pressedColorFilter);
            textView.setTextColor(pressedTextColor);
        }
        else
        {
            imageView.setColorFilter(normalColorFilter);
            // Dimming is applied only outside the pressed branch, so a pressed tile keeps whatever
            // alpha was set on its last normal draw.
            final float alpha = dimmed ? 0.4f : 1f;
            imageView.setAlpha(alpha);
            textView.setTextColor(normalTextColor);
            textView.setAlpha(alpha);
        }

        super.onDraw(canvas);
    }

    /**
     * Only stores the flag without invalidating; the new alpha shows on the next draw, which for a
     * tile built in rebuildGrid is its first one.
     */
    public void setDimmed(boolean dimmed)
    {
        this.dimmed = dimmed;
    }
}
