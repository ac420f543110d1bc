/*
 * A settings row made of a title text and an icon, inflated from a layout and set up from XML
 * attributes. The one- and two-argument constructors pass through to the three-argument one. That
 * constructor inflates the layout, looks up the two child views and only then applies attributes,
 * because attribute handling writes to both views. Attributes set the title's text appearance, the
 * title text and the icon, and collect minimum width and height. Those minimums always reach
 * UiHelper.setBackgroundInset. Disabling the row dims the icon and disables the title.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;

public class FsmsBasicSettingItem extends LinearLayout {
    private final String TAG = "FsmsBasicSettingItem";
    private TextView titleView;
    private ImageView iconView;

    public FsmsBasicSettingItem(Context context) {
        this(context, null);
    }

    public FsmsBasicSettingItem(Context context, AttributeSet attrs) {
        // Uses the theme attribute basicSettingItem as the default style, so a theme can restyle
        // every row without XML on each view.
        this(context, attrs, R.attr.basicSettingItem);
    }

    public FsmsBasicSettingItem(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates into this view itself, so the layout's children become direct children and the
        // lookups below can find them.
        inflate(getContext(), R.layout.fsms_basic_settings_item, this);
        titleView = findViewById(R.id.textView);
        iconView = findViewById(R.id.imageView);
        applyAttributes(attrs, defStyleAttr);
    }

    private void applyAttributes(AttributeSet attrs, int defStyleAttr) {
        int position;
        int index;
        int titleTextStyleRes;
        int minWidth = 0;
        int minHeight = 0;
        if (attrs != null) {
            // Values come first from the XML attributes, then from the style named by the theme
            // attribute, then from Fsms_BasicSettingItemStyle as the last fallback.
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.attrsSix, defStyleAttr,
                    R.style.Fsms_BasicSettingItemStyle);
            // Only attributes that are actually present are visited, so a row with no icon
            // attribute keeps the icon visibility set by the layout.
            for (position = 0; position < a.getIndexCount(); ++position) {
                index = a.getIndex(position);
                switch (index) {
                    case 0:
                        titleTextStyleRes = a.getResourceId(
                                index,
                                R.style.Fsms_BasicSettingItemStyle_TitleTextStyle);
                        titleView.setTextAppearance(getContext(),
                                titleTextStyleRes);
                        break;
                    case 3:
                        titleView.setText(a.getString(index));
                        break;
                    case 2:
                        // A null drawable, for example an attribute pointing at @null, hides the
                        // icon with GONE so it takes no space.
                        Drawable iconDrawable = a.getDrawable(index);
                        if (iconDrawable != null) {
                            iconView.setImageDrawable(iconDrawable);
                            iconView.setVisibility(VISIBLE);
                        } else {
                            iconView.setVisibility(GONE);
                        }
                        break;
                    case 4:
                        minWidth = a.getDimensionPixelSize(index, 0);
                    break;
                    case 5:
                        minHeight = a.getDimensionPixelSize(index, 0);
                    break;
                    default:
                        break;
                }
            }
            a.recycle();
        }
        // Runs even when attrs is null, with both minimums at 0; the call takes height before
        // width.
        UiHelper.setBackgroundInset(this, minHeight, minWidth);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A disabled row dims the icon to 30% opacity instead of hiding it.
        iconView.setAlpha(enabled ? 1F : 0.3F);
        titleView.setEnabled(enabled);
        super.setEnabled(enabled);
    }
}
