/*
 * Screen where the user sets a new security code through an embedded SecurityCodeFragment, closing
 * with an OK result once the fragment accepts the input.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;

public class SecurityCodeChangeActivity extends TrackableActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.lockOrientationIfSmallScreen(this);
        setContentView(2131361924);
        TextView textView = (TextView) findViewById(R.id.code_description);
        if (textView != null) {
            textView.setText(getString(2131689535, new Object[]{Integer.valueOf(5)}));
        }
        findViewById(R.id.activity_security_code_change_button_set).setOnClickListener(this);
    }

    @Override
    public final String getScreenName() {
        return "security_code_change_activity";
    }

    @Override
    public void onClick(View view) {
        // The cast requires the fragment at fragment_security_change to be a SecurityCodeFragment;
        // when validate returns false the screen stays open.
        if (((SecurityCodeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_security_change)).validate()) {
            Toast.makeText(this, "Security code has been changed", 0).show();
            // -1 is Activity.RESULT_OK, telling the caller that the code was changed.
            setResult(-1);
            finish();
        }
    }
}
