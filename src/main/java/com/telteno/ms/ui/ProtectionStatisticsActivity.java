/*
 * Shows the protection statistics dialog over a full-screen activity and finishes once the dialog
 * reports any result, opening the home screen first when the intent asks for it. The intent flag
 * is read once in onCreate, and the dialog is shown from onPostResume.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.ProtectionStatisticDialog;

import app.core.RemoteCommandHandler;

public class ProtectionStatisticsActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {

    /**
     * Decides whether the home screen opens after the dialog; the dialog is shown either way.
     */
    public static String EXTRA_OPEN_HOME_WHEN_DONE = "e1";

    /**
     * Stays false when the launching intent lacks the extra.
     */
    private boolean launchMainOnDone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = this.getIntent();
        this.launchMainOnDone = in.getBooleanExtra(EXTRA_OPEN_HOME_WHEN_DONE, false);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        FragmentManager manager = this.getSupportFragmentManager();

        // The tag lookup stops a second dialog from being shown on a later resume or after
        // recreation, when the fragment manager already holds one.
        if (manager.findFragmentByTag("protection_statistic_dialog") == null) {
            ProtectionStatisticDialog dialog = new ProtectionStatisticDialog();
            dialog.showing = true;
            dialog.show(manager, "protection_statistic_dialog");
        }
    }

    @Override
    protected final String createDialog(String id) {
        return null;
    }

    @Override
    public final void onDialogResult(String tag, int which, Bundle data) {
        // The tag, button and data are ignored: every result ends the activity, with the home
        // screen opened first only when the flag was set.
        if (this.launchMainOnDone)
            this.startActivity(RemoteCommandHandler.createHomeIntent(this));
        this.finish();
    }

    @Override
    public final String getScreenName() {
        return "protection_statistics_activity";
    }
}
