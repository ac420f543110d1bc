/*
 * The dialog is the whole content of this screen, and any result from it finishes the activity.
 * createDialog returns null for every id; the one dialog is instead shown directly from
 * onPostResume.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.SafeLoginRequiredDialog;

/**
 * Hosts SafeLoginRequiredDialog, opened from the startup dialog choice and from the notification
 * that asks for the Safe login.
 */
public class SafeLoginRequiredActivity extends BaseFullScreenActivity
        implements BaseDialog.DialogResultListener {

    @Override
    protected final String createDialog(String dialogID) {
        return null;
    }

    /**
     * The dialog is shown after resume, and only if one with the same tag is not already present.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();

        // The tag check prevents a second copy when the activity resumes again or is recreated and
        // the fragment manager has already restored the dialog.
        if (this.getSupportFragmentManager()
                        .findFragmentByTag("safeloginrequired.dialog")
                == null) {
            SafeLoginRequiredDialog dialog = new SafeLoginRequiredDialog();
            dialog.showing = true;
            dialog.show(
                    getSupportFragmentManager(),
                    "safeloginrequired.dialog");
        }
    }

    /**
     * Any result from the dialog closes this activity.
     */
    @Override
    public final void onDialogResult(String dialogTag, int resultCode, Bundle results) {
        finish();
    }

    @Override
    public final String getScreenName() {
        return "safe_login_required_activity";
    }
}
