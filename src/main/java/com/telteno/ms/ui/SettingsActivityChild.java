/*
 * Shows the child-device settings screen: a title with the product name and an underlined "Switch
 * user" link. Tapping the link starts the user switch through DeviceActions and closes this
 * screen. It creates no dialogs.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;

import app.core.DeviceActions;

public class SettingsActivityChild extends BaseFullScreenActivity
        implements View.OnClickListener {
    private TextView switchUserView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.settings_r5_child_activity);

        TextView titleText =
                (TextView) this.findViewById(R.id.settings_child_title);

        titleText.setText(
                getString(
                        R.string.fp_line_child_device_security_software,
                        "Sample Guard"));

        switchUserView = (TextView) findViewById(R.id.switch_user);
        switchUserView.setOnClickListener(this);
        SpannableString content = new SpannableString("Switch user");
        // The underline covers the whole caption, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        switchUserView.setText(content);
    }

    @Override
    protected final String createDialog(String dialogID) {
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == switchUserView.getId()) {
            // The activity closes right after starting the switch, so it is not left on the back
            // stack.
            DeviceActions.startSwitchUser(getApplicationContext());
            finish();
        }
    }

    @Override
    public final String getScreenName() {
        return "settings_activity_child";
    }
}
