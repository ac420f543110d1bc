/*
 * Lets the user pick extra minutes from a wheel and folds them into the ad hoc time stored in
 * AppControlSettings. The picker's value is an index from 0 to 5 while it shows labels from 10 to
 * 60, so the click handler maps the index back through the displayed labels. Tapping the title
 * opens the date and time settings instead of closing the dialog.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.telteno.ms.R;

import app.core.AppControlSettings;
import app.core.ProtectionManager;

public class AddMoreTimeDialog extends BaseDialog implements View.OnClickListener {
    private final String tag = "AddMoreTimeDialog";

    private NumberPicker timePicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_more_time_dlg, container);
        view.findViewById(R.id.dialog_title).setOnClickListener(this);
        view.findViewById(R.id.dialog_button2).setOnClickListener(this);
        view.findViewById(R.id.close_button).setOnClickListener(this);
        timePicker = (NumberPicker) view.findViewById(R.id.time_picker);
        // Six labels are built in steps of ten: "10", "20", up to "60".
        String[] timeValues = new String[6];
        int value = 10;
        for (int i = 0; i < timeValues.length; i++) {
            timeValues[i] = (Integer.valueOf(value)).toString();
            value += 10;
        }

        timePicker.setValue(0);
        timePicker.setDisplayedValues(timeValues);
        timePicker.setMaxValue(timeValues.length - 1);
        timePicker.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the wheel's inner edit field from taking focus, so the
        // value changes only by scrolling.
        timePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_button2) {
            final String[] values = timePicker.getDisplayedValues();
            final int idx = timePicker.getValue();
            // For example, index 2 selects "30", which is 30 minutes, or 1,800,000 ms once
            // converted below.
            final int addedMinutes = Integer.parseInt(values[idx]);

            ProtectionManager com = ProtectionManager.getInstance();
            final AppControlSettings featureStore = com.getFeatureStore();

            int version = featureStore.getAdHocTime();
            // Today's total usage is negated, so it is subtracted when the new value is built.
            int adhoc = -featureStore.getTotalUsage();
            Object[] logArgs = {version, addedMinutes * 60 * 1000, adhoc};
            // The stored value is the previous value plus the added milliseconds minus the total
            // usage. With 0, 1,800,000 and 600,000 it becomes 1,200,000.
            featureStore.setAdHocTime(version + addedMinutes * 60 * 1000 + adhoc);

            resultCode = Activity.RESULT_OK;
            resultData = null;
            dismiss();
        } else if (v.getId() == R.id.close_button) {
            resultCode = -2;
            resultData = null;
            dismiss();
        } else if (v.getId() == R.id.dialog_title) {
            openTimeSettings();
        }
    }
}
