package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Issue 12, job 6: logging out of the account page. Without a licence parental control is off, so
 * the code asks no security code and goes straight to the confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLogOutTest {

    @Test
    public void logOutClearsTheAccountAndRestartsAtTheSplash() {
        ApplicationSettings.loadCache().putString(ApplicationSettings.Key.SAFE_USER_UUID, "u-1");
        FragmentActivity activity = Robolectric.buildActivity(AccountDetailsActivity.class).setup().get();

        activity.findViewById(R.id.account_details_log_out_button).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fdsa6jhg457645");
        confirm.getView().findViewById(R.id.logout_btn).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SAFE_USER_UUID));
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
