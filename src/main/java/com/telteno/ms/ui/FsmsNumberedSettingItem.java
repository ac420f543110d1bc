/*
 * A horizontal settings row showing an optional icon, a title and a number on the right, inflated
 * from a layout. The constructor sets the number to "0" before attributes are applied, so the row
 * shows 0 until setItemNumber is called. Attributes supply the title, the icon and minimum sizes.
 * The minimums always reach UiHelper.setBackgroundInset, as 0 when absent. Disabling dims the icon
 * and disables both the title and the number.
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

public class FsmsNumberedSettingItem extends LinearLayout {
    private final String TAG = "FsmsNumberedSettingItem";
    private ImageView iconView;
    private TextView titleView;
    private TextView numberView;

    public FsmsNumberedSettingItem(Context context) {
        this(context, null);
    }

    public FsmsNumberedSettingItem(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.numberedSettingItem);
    }

    public FsmsNumberedSettingItem(Context context, AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Orientation is forced to horizontal whatever the XML says, so the three children line up
        // side by side.
        setOrientation(HORIZONTAL);
        inflate(getContext(), R.layout.fsms_number_entry, this);
        iconView = findViewById(R.id.item_icon);
        titleView = findViewById(R.id.item_text);
        numberView = findViewById(R.id.item_number);
        numberView.setText("0");
        applyAttributes(attrs, defStyleAttr);
    }

    public void setItemNumber(int number) {
        // Shows the integer in decimal, for example 42 becomes "42" and -3 becomes "-3"; no range
        // limit is applied.
        numberView.setText(String.valueOf(number));
    }

    private void applyAttributes(AttributeSet attrs, int defStyleAttr) {
        int index;
        int minWidth = 0;
        int minHeight = 0;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.attrsFive, defStyleAttr,
                    R.style.Fsms_NumberEntry);
            for (int position = 0; position < a.getIndexCount(); ++position) {
                index = a.getIndex(position);
                switch (index) {
                    case 0:
                        titleView.setText(a.getString(index));
                        break;
                    case 1:
                        // A non-null drawable makes the icon visible and replaces the title's left
                        // padding with fsms_margin_13_dp to leave room. A null drawable changes
                        // nothing, so the icon keeps the visibility set by the layout.
                        Drawable iconDrawable = a.getDrawable(index);
                        if (iconDrawable != null) {
                            iconView.setVisibility(VISIBLE);
                            iconView.setImageDrawable(iconDrawable);
                            // add icon padding
                            titleView.setPadding(
                                    getResources().getDimensionPixelSize(
                                            R.dimen.fsms_margin_13_dp),
                                    titleView.getPaddingTop(),
                                    titleView.getPaddingRight(),
                                    titleView.getPaddingBottom());
                        }
                    break;
                    case 3:
                        minWidth = a.getDimensionPixelSize(index, 0);
                    break;
                    case 4:
                        minHeight = a.getDimensionPixelSize(index, 0);
                    break;
                    default:
                        break;
                }
            }
            a.recycle();
        }
        // Height is passed before width; both are 0 when not set in XML.
        UiHelper.setBackgroundInset(this, minHeight, minWidth);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling dims the icon to 30% opacity and passes the state to both text views.
        iconView.setAlpha(enabled ? 1F : 0.3F);
        titleView.setEnabled(enabled);
        numberView.setEnabled(enabled);
        super.setEnabled(enabled);
    }
}
