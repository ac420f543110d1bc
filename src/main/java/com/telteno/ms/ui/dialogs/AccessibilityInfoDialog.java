/*
 * Shows a titleless dialog explaining an accessibility step, with an OK control and a close
 * control. Each click stores a result code and dismisses, and BaseDialog then reports that code to
 * the nearest listener.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;

public class AccessibilityInfoDialog extends BaseDialog implements View.OnClickListener {

    private Button okButton;
    private View closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.accessibility_info_dlg, container);
        // The OK button is looked up first because its label text is passed into the description
        // string, so the explanation names whatever text the layout gives that button.
        okButton = (Button) view.findViewById(R.id.dialog_button2);
        closeButton = view.findViewById(R.id.close_button);
        okButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.arrow)).setActivated(true);
        ((TextView) view.findViewById(R.id.description)).setText(getString(R.string.settings_check_view_accessibility_explanation, "Northwind Guard Suite",
                okButton.getText()));
        return view;
    }

    @Override
    public void onClick(View v) {
        // Ids are compared with the stored views: OK reports Activity.RESULT_OK and close reports
        // -2. Both clear resultData before dismissing, so the listener gets no extras.
        if (v.getId() == okButton.getId()) {
            resultCode = Activity.RESULT_OK;
            resultData = null;
            dismiss();
        } else if (v.getId() == closeButton.getId()) {
            resultCode = -2;
            resultData = null;
            dismiss();
        }
    }

}
