/*
 * A horizontal row with an optional icon, a title and a switch-style check control, exposing the
 * control's state through Checkable. The constructor registers this row as the control's change
 * listener before attributes are applied. onCheckedChanged then forwards each actual change,
 * including changes made through setChecked or toggle, to the item-level listener if one is set.
 * Attributes style and fill the title, set or hide the icon, can hide the control, and collect
 * minimum sizes that always reach UiHelper.setBackgroundInset. The nested interface passes the row
 * itself, so one listener can serve several rows.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;

public class FsmsSimpleSwitchItem extends LinearLayout implements Checkable, CompoundButton.OnCheckedChangeListener {
    private final String TAG = "FsmsSimpleSwitchItem";
    private ImageView iconView;
    private CheckBox checkBox;
    TextView titleView;
    /**
     * Holds a single item-level listener: a later call to setOnCheckedChangedListener replaces it,
     * and null removes it.
     */
    private OnCheckedChangeListener changeListener;

    public FsmsSimpleSwitchItem(Context context) {
        this(context, null);
    }

    public FsmsSimpleSwitchItem(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.simpleSwitchItem);
    }

    public FsmsSimpleSwitchItem(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        inflate(getContext(), R.layout.fsms_action_item, this);
        iconView = findViewById(R.id.item_icon);
        titleView = findViewById(R.id.item_text);
        checkBox = findViewById(R.id.item_switch);
        // Registered before attributes are applied, so the row sees every change the control makes
        // from here on.
        checkBox.setOnCheckedChangeListener(this);

        applyAttributes(attrs, defStyleAttr);
    }

    public void setOnCheckedChangedListener(OnCheckedChangeListener listener) {
        changeListener = listener;
    }

    private void applyAttributes(AttributeSet attrs, int defStyleAttr) {
        int index;
        int titleTextStyleRes;
        int minWidth = 0;
        int minHeight = 0;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.attrsSeven, defStyleAttr,
                    R.style.Fsms_SimpleSwitchItem);
            for (int position = 0; position < a.getIndexCount(); ++position) {
                index = a.getIndex(position);
                switch (index) {
                    case 0:
                        // Falls back to Fsms_BasicSettingItemStyle_TitleTextStyle when the
                        // attribute holds no resource id.
                        titleTextStyleRes = a.getResourceId(
                                index,
                                R.style.Fsms_BasicSettingItemStyle_TitleTextStyle);
                        titleView.setTextAppearance(getContext(),
                                titleTextStyleRes);
                        break;
                    case 1:
                        // A non-null drawable is shown and shifts the title by a left padding of
                        // fsms_margin_13_dp. A null drawable hides the icon with GONE.
                        Drawable iconDrawable = a.getDrawable(index);
                        if (iconDrawable != null) {
                            iconView.setImageDrawable(iconDrawable);
                            // add icon padding
                            titleView.setPadding(
                                    getResources().getDimensionPixelSize(
                                            R.dimen.fsms_margin_13_dp),
                                    titleView.getPaddingTop(),
                                    titleView.getPaddingRight(),
                                    titleView.getPaddingBottom());
                        } else {
                            iconView.setVisibility(GONE);
                        }
                    break;
                    case 2:
                        titleView.setText(a.getString(index));
                        break;
                    case 6:
                        // The boolean decides only the control's visibility, not its checked
                        // state: false hides the control with GONE, and true shows it.
                        boolean isChecked = a.getBoolean(index, true);
                        checkBox.setVisibility(isChecked ? VISIBLE : GONE);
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
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Events from other controls are ignored, and nothing is forwarded until a listener has
        // been set.
        if (buttonView.getId() == checkBox.getId()) {
            if (changeListener != null) {
                changeListener.onItemCheckedChanged(this, isChecked);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        iconView.setAlpha(enabled ? 1F : 0.3F);
        titleView.setEnabled(enabled);
        checkBox.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public boolean isChecked() {
        // Checkable calls map straight onto the control and keep working while the control is
        // hidden.
        return checkBox.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public void toggle() {
        checkBox.toggle();
    }

    /**
     * Callback for check changes on a whole row; it receives the row and its new checked state.
     */
    public interface OnCheckedChangeListener {
        void onItemCheckedChanged(FsmsSimpleSwitchItem item, boolean isChecked);
    }

}
