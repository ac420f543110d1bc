/*
 * Acts only as a host for the sidegrade promo dialog: it shows the dialog once it is resumed and
 * closes as soon as the dialog reports any result.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.SidegradePromoDialog;

public class SidegradePromoActivity extends BaseFullScreenActivity
        implements BaseDialog.DialogResultListener {

    @Override
    protected final String createDialog(String dialogID) {
        return null;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // The tag lookup stops a second dialog from being added when the activity resumes while
        // the first is still attached.
        if (this.getSupportFragmentManager()
                        .findFragmentByTag("sidegradepromo.dialog")
                == null) {
            SidegradePromoDialog dialog = new SidegradePromoDialog();
            dialog.showing = true;
            dialog.show(
                    getSupportFragmentManager(),
                    "sidegradepromo.dialog");
        }
    }

    /**
     * Any result code from any dialog closes the activity.
     */
    @Override
    public final void onDialogResult(String dialogTag, int resultCode, Bundle results) {
        finish();
    }

    @Override
    public final String getScreenName() {
        return "sidegrade_promo_activity";
    }
}
