/*
 * A button whose text color and background switch between an editable and a non-editable look.
 * Construction reads the rounded flag once from XML and marks the button editable, but applies no
 * look of its own. setEditable picks a color state list and either the rounded or the square
 * background. When editable, the full state-list background is installed, so it keeps reacting to
 * press and focus. Otherwise one drawable is picked from the list for the current pressed and
 * focused state and installed alone, which freezes that look until the next call.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.Button;

import com.telteno.ms.R;

import app.core.CacheMigrator;

public class FsmsButton extends Button {

    boolean editable;
    private boolean rounded;
    private boolean attributesRead;

    public FsmsButton(Context context) {
        super(context);
        initialize(null);
    }

    public FsmsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public FsmsButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    public void setEditable(boolean isEditableState) {
        // Holds up to three state attributes, and unused slots stay 0. For example, not editable,
        // pressed and not focused gives {state_pressed, 0, 0}. That set lacks state_enabled, so
        // only an entry that does not require enabled can match.
        int[] editableColorStates = new int[3];
        setTextColor(ContextCompat.getColorStateList(getContext(), isEditableState ? R.color.fsms_primary_color_selector : R.color.fsms_button_text_color_default));
        int index = 0;
        if (isEditableState) {
            editableColorStates[index] = android.R.attr.state_enabled;
            index++;
        }

        if (isPressed()) {
            editableColorStates[index] = android.R.attr.state_pressed;
            index++;
        }

        if (isFocused()) {
            editableColorStates[index] = android.R.attr.state_focused;
        }
        int backgroundResId = rounded ? R.drawable.fsms_button_background_rounded : R.drawable.fsms_button_background_square;

        Drawable background = ContextCompat.getDrawable(getContext(), backgroundResId);
        if (background instanceof StateListDrawable) {
            StateListDrawable sld = (StateListDrawable) background;
            if (isEditableState)
                setBackground(sld);
            else {
                //set disabled drawable explicit.
                Drawable drawable = null;
                // The state-list lookups are public from API 29. Older releases use
                // CacheMigrator's compat helpers with the same state set.
                if (Build.VERSION.SDK_INT >= 29) {
                    int stateIndex = sld.findStateDrawableIndex(editableColorStates);
                    drawable = sld.getStateDrawable(stateIndex);
                }else {
                    int stateIndex = CacheMigrator.findStateIndexCompat(sld, editableColorStates);
                    drawable = CacheMigrator.getStateDrawableCompat(sld, stateIndex);
                }
                // If no drawable is found, the current background stays unchanged.
                if (drawable != null)
                    setBackground(drawable);
            }
        }

        editable = isEditableState;
    }

    private void initialize(AttributeSet attrs) {
        // Makes sure attributes are read only once, even though every constructor calls this
        // method.
        if (!attributesRead) {
            readAttributes(attrs);
            editable = true;
            attributesRead = true;
        }
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.attrsOne);
            for (int i = 0; i < a.getIndexCount(); ++i) {
                int attr = a.getIndex(i);
                switch (attr) {
                    case 0:
                        // When attrs is null or this attribute is absent, rounded keeps its field
                        // default of false and the square background is used.
                        rounded = a.getBoolean(attr, true);
                        break;
                }
            }
            a.recycle();
        }
    }
}
