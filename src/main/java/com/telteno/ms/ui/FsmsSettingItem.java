/*
 * A settings row with a title, a description and an optional check control, implementing Checkable
 * by passing calls to that control. The control exists only if the XML attribute at index 0
 * selects type 1 or 2. Otherwise checkBox stays null, and the Checkable methods do nothing or
 * report false. setEditable recolors the texts and swaps the control's button drawable for one
 * picked from a state list. Every check change reapplies that drawable using the last editable
 * value. Initialization must look up the text views before reading attributes, because attributes
 * go through setTitle and setDescription.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;

import app.core.CacheMigrator;

public class FsmsSettingItem extends LinearLayout implements
        CompoundButton.OnCheckedChangeListener, Checkable {

    private boolean initialized;
    private TextView titleView;
    private TextView descriptionView;
    private CheckBox checkBox;
    /**
     * Holds the last value passed to setEditable and is true after construction. onCheckedChanged
     * reuses it to keep the check drawable in step.
     */
    boolean editable;

    public FsmsSettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public FsmsSettingItem(Context context) {
        super(context);
        initialize(null);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        // Null or empty text hides the title with GONE.
        int visibility = ((title == null) || title.length() == 0) ? GONE : VISIBLE;
        titleView.setVisibility(visibility);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
        int visibility;

        if ((description == null) || description.length() == 0) {
            visibility = GONE;
        } else {
            visibility = VISIBLE;
        }

        descriptionView.setVisibility(visibility);
    }

    @Override
    public void setChecked(boolean checked) {
        // A row without a check control ignores this call. isChecked then returns false, and
        // toggle has no visible effect.
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        return (checkBox != null) ? checkBox.isChecked() : false;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    /**
     * Colors come from the selectors' enabled entry only when the row is editable and the view is
     * enabled; otherwise the empty state set is used. The check drawable follows isEditableState
     * alone, so an editable but disabled row gets disabled text colors with an editable-style
     * check.
     */
    public synchronized void setEditable(boolean isEditableState) {
        int titleColor;
        int messageColor;
        if (isEditableState && isEnabled()) {
            titleColor = ContextCompat.getColorStateList(getContext(), R.color.title_color_selector).getColorForState(ENABLED_STATE_SET, R.color.title_text_color_inverse);
            messageColor = ContextCompat.getColorStateList(getContext(), R.color.message_text_color_selector).getColorForState(ENABLED_STATE_SET, R.color.message_text_color_default);
        } else {
            titleColor = ContextCompat.getColorStateList(getContext(), R.color.title_color_selector).getColorForState(EMPTY_STATE_SET, R.color.text_color_disabled);
            messageColor = ContextCompat.getColorStateList(getContext(), R.color.message_text_color_selector).getColorForState(EMPTY_STATE_SET, R.color.text_color_disabled);
        }

        titleView.setTextColor(titleColor);
        descriptionView.setTextColor(messageColor);

        updateCheckDrawable(isEditableState);

        editable = isEditableState;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reacts only to this row's own control. The drawable must be refreshed here because it is
        // a single frame, not a state list, and would not follow the new checked state by itself.
        if (buttonView.getId() == checkBox.getId()) {
            updateCheckDrawable(editable);
        }
    }

    private void updateCheckDrawable(boolean isEditableState) {

        if (checkBox != null) {

            int index = 0;

            // Two slots cover enabled and checked. For example, editable and checked gives
            // {state_enabled, state_checked}, not editable but checked gives {state_checked, 0},
            // and neither gives {0, 0}.
            int[] editableColorStates = new int[2];

            if (isEditableState) {
                editableColorStates[index] = android.R.attr.state_enabled;
                index++;
            }

            if (checkBox.isChecked()) {
                editableColorStates[index] = android.R.attr.state_checked;
            }

            // A fresh drawable is loaded on every call, and one entry from it becomes the button
            // drawable; if the lookup yields null, the previous drawable stays.
            Drawable checkBg = ContextCompat.getDrawable(getContext(),
                    R.drawable.check_selector_default);
            if (checkBg instanceof StateListDrawable) {
                StateListDrawable bgSelector = (StateListDrawable) checkBg;
                Drawable d = null;
                // These lookups are public from API 29; earlier releases use CacheMigrator's
                // compat helpers.
                if (Build.VERSION.SDK_INT >= 29) {
                    int stateIndex = bgSelector.findStateDrawableIndex(editableColorStates);
                    d = bgSelector.getStateDrawable(stateIndex);
                }else {
                    int stateIndex = CacheMigrator.findStateIndexCompat(bgSelector, editableColorStates);
                    d = CacheMigrator.getStateDrawableCompat(bgSelector, stateIndex);
                }
                if (d != null) {
                    checkBox.setButtonDrawable(d);
                }
            }
        }
    }


    private void initialize(AttributeSet attrs) {
        if (!initialized) {
            // attachToRoot is true, so the layout's views become children of this row.
            LayoutInflater.from(getContext()).inflate(
                    R.layout.fsms_setting_item, this, true);
            titleView = findViewById(R.id.setting_item_title);
            descriptionView = findViewById(R.id.setting_item_description);
            readAttributes(attrs);

            // After attributes are read, the chosen control is shown and this row listens to its
            // changes. Without a chosen control, nothing is wired.
            if (checkBox != null) {
                checkBox.setVisibility(VISIBLE);
                checkBox.setOnCheckedChangeListener(this);
            }

            editable = true;
            initialized = true;
        }
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.attrsGroupThree);
            for (int i = 0; i < a.getIndexCount(); ++i) {
                int attr = a.getIndex(i);
                switch (attr) {
                    case 2:
                        setTitle(a.getString(attr));
                        break;
                    case 1:
                        setDescription(a.getString(attr));
                        break;
                    case 0:
                        // Type 1 looks up the view with id checkbox and type 2 the one with id
                        // radiobutton. Any other value, including the default 0, leaves the row
                        // without a control.
                        int checkBoxType = a.getInt(attr, 0);
                        if (checkBoxType == 1)
                            checkBox = findViewById(R.id.checkbox);
                        else if (checkBoxType == 2)
                            checkBox = findViewById(R.id.radiobutton);
                        break;
                }
            }
            a.recycle();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        titleView.setEnabled(enabled);
        descriptionView.setEnabled(enabled);
        if (checkBox != null) {
            // The control is dimmed to 30% opacity as well as disabled.
            checkBox.setAlpha(enabled ? 1F : 0.3F);
            checkBox.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }
}
