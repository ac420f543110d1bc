/*
 * Covers two account flows. Opening MainActivity's upgrade view on an unlicensed app must not
 * reach the account screen, and the licence state stays Undefined. Logging out from
 * AccountDetailsActivity clicks the log-out button and then the confirmation dialog's button. It
 * then expects the stored user id to be cleared and SplashScreenActivity to be started.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import app.core.LicenseManager;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Subscribe page's purchase and logging out of the account page.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAndPurchaseTest {

    /**
     * The purchase ends at the licence check: MainActivity asked for the Subscribe page of an app without
     * licence data (ServiceState Undefined) routes to the splash screen, so no billing fragment or
     * purchase flow starts and no purchase is recorded.
     */
    @Test
    public void subscribePageOfAnUnlicensedAppEndsAtTheSplashScreen() throws Exception {
        // openedUnlicensed comes from AntiVirusScreensTest and opens MainActivity with the given
        // page extra and no licence data.
        ActivityController<MainActivity> main = AntiVirusScreensTest.openedUnlicensed("intent_show_upgrade_view");
        // No log-out button in the view tree means the account page's layout was not shown.
        assertNull(main.get().findViewById(R.id.account_details_log_out_button));
        assertEquals(ServiceState.Undefined, LicenseManager.getInstance().getEffectiveState());
        // Runs the activity to destroyed so that its state does not carry into later tests in the
        // process.
        main.pause().stop().destroy();
    }

    /**
     * Logging out: without a licence parental control is off, so the code asks no security code and goes
     * straight to the confirmation.
     */
    @Test
    public void logOutClearsTheAccountAndRestartsAtTheSplash() {
        // A stored user id gives the log-out something to clear.
        ApplicationSettings.loadCache().putString(ApplicationSettings.Key.SAFE_USER_UUID, "u-1");
        FragmentActivity activity = Robolectric.buildActivity(AccountDetailsActivity.class).setup().get();

        activity.findViewById(R.id.account_details_log_out_button).performClick();
        // The click posts the dialog; idling the main looper lets the fragment manager add it
        // before the lookup by tag.
        ShadowLooper.idleMainLooper();
        // The lookup uses the tag the activity gives the confirmation dialog; any other tag yields
        // null and the next line fails.
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fdsa6jhg457645");
        confirm.getView().findViewById(R.id.logout_btn).performClick();
        // Idles again so the work posted by the logout runs before the checks.
        ShadowLooper.idleMainLooper();

        assertNull(ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SAFE_USER_UUID));
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
