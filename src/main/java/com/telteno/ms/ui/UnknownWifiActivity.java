/*
 * Shows a warning dialog about an unknown Wi-Fi network once the activity resumes, then acts on
 * the user's answer. A positive or neutral answer opens a store page for another package, while
 * any other answer does not. Either way the choice is recorded through the tracking helper and the
 * activity closes.
 */
package com.telteno.ms.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.telteno.common.PackageUtility;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.UnknownWifiDialog;

public class UnknownWifiActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener
{
    private static final String TAG_PIN = "wifi.dialog";

    @Override
    public void onPostResume()
    {
        super.onPostResume();

        // The tag lookup stops a dialog that the fragment manager has already restored, for
        // example after a rotation, from being shown a second time on each resume.
        if (getSupportFragmentManager().findFragmentByTag(TAG_PIN) == null)
        {
            UnknownWifiDialog dialog = new UnknownWifiDialog();
            dialog.showing = true;
            dialog.show(getSupportFragmentManager(), TAG_PIN);
        }
    }

    @Override
    protected final String createDialog(final String tag)
    {
        return null;
    }

    @Override
    public final void onDialogResult(final String tag, final int button, final Bundle extras)
    {
        if (tag.equals(TAG_PIN))
        {
            String action;
            if (button == DialogInterface.BUTTON_POSITIVE || button == DialogInterface.BUTTON_NEUTRAL)
            {
                final String packageName = "com.telteno.freedome.vpn.security.privacy.android";
                final String preferenceIdAll = "";
                final String preferenceIdMonthly = "";
                final String preferenceIdSixMonth = "";
                final String preferenceIdYearly = "";
                final String trailId = "";

                // TextUtils.isEmpty turns each empty id into null, so the store call receives null
                // rather than an empty string for any id that is not set.
                PackageUtility.openStorePageWithTracking(this, packageName,
                        TextUtils.isEmpty(preferenceIdAll) ? null : preferenceIdAll,
                        TextUtils.isEmpty(preferenceIdMonthly) ? null : preferenceIdMonthly,
                        TextUtils.isEmpty(preferenceIdSixMonth) ? null : preferenceIdSixMonth,
                        TextUtils.isEmpty(preferenceIdYearly) ? null : preferenceIdYearly,
                        TextUtils.isEmpty(trailId) ? null : trailId);
                action = "wifiwarning.action.positive";
            }
            else
            {
                action = "wifiwarning.action.negative";
            }
            // The number passed here is sent unchanged, and the action string records whether the
            // answer was positive or negative.
            TrackingHelper.getInstance().track(38, action);
        }
        // finish runs whatever the tag is, so a result from any other dialog also closes the
        // activity, but without tracking.
        finish();
    }

    @Override
    public final String getScreenName()
    {
        return "unknown_wifi_activity";
    }
}
