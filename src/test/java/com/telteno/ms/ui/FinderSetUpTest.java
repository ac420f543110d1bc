/*
 * Drives the Finder set-up wizard and the security code change screen with Robolectric and checks
 * what they leave behind. The wizard test starts the activity with wizard type 2 and presses Next.
 * It does not run the device admin request the wizard sends. Instead it marks the admin active on
 * the shadow DevicePolicyManager and pauses and resumes the activity, so the wizard sees the grant
 * and finishes. The three code tests all go through setOnTheChangeScreen, which types a code into
 * both fields and taps Set. They then read the stored code back with
 * FSMSPasswordUtility.checkPassword.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.ServiceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import app.core.DeviceAdminHelper;
import app.core.LicenceInfo;
import app.core.ProtectionManager;
import app.core.SettingsPersistenceTest;

/**
 * The Finder set-up wizard (type 2) asks for device admin and finishes once it is granted;
 * the security code set on SecurityCodeChangeActivity is what the code check accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class FinderSetUpTest {

    @Test
    public void finderWizardRequestsDeviceAdminAndFinishesWhenGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // The "wizard.extra_type" extra picks the wizard flow, and its first step must be the
        // device admin text asserted just below.
        Intent start = new Intent(app, AntiTheftSettingUpActivity.class).putExtra("wizard.extra_type", 2);
        ActivityController<AntiTheftSettingUpActivity> controller =
                Robolectric.buildActivity(AntiTheftSettingUpActivity.class, start).setup();
        AntiTheftSettingUpActivity wizard = controller.get();
        assertEquals(app.getString(R.string.wizard_device_admin),
                ((TextView) wizard.findViewById(R.id.wizard_step_text)).getText().toString());

        wizard.findViewById(R.id.wizard_next_button).performClick();
        // Next starts the system screen for a result; the test only checks the intent's action and
        // never runs that screen.
        Intent request = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());

        // Takes the same DevicePolicyManager instance the helper holds, so the grant made on its
        // shadow is what the app's own admin check sees.
        DevicePolicyManager dpm = DeviceAdminHelper.getInstance().devicePolicyManager;
        shadowOf(dpm).setActiveAdmin(DeviceAdminHelper.getInstance().adminComponent);
        // Password sufficiency is set as well, so that a sufficiency check made by the wizard also
        // passes.
        shadowOf(dpm).setActivePasswordSufficient(true);
        // Pausing and resuming replays the return from the system screen; no activity result is
        // delivered, so the wizard must pick up the grant when it resumes.
        controller.pause().resume();

        // Finishing with RESULT_OK is what the wizard's caller receives once admin is granted.
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }

    @Test
    public void securityCodeSetOnTheChangeScreenIsCheckedAndAWrongOneRefused() {
        // Five characters, long enough to be accepted, unlike the three-character "12a" in
        // tooShortCodeIsNotTaken.
        SecurityCodeChangeActivity screen = setOnTheChangeScreen("7f3k9");

        assertTrue(screen.isFinishing());
        assertTrue(FSMSPasswordUtility.checkPassword("7f3k9"));
        // Differs only in its last character, so a pass here would mean the check ignores part of
        // the code.
        assertFalse(FSMSPasswordUtility.checkPassword("7f3k8"));
    }

    @Test
    public void securityCodeIsKeptForTheFinderWhenTheLicenceChanges() throws Exception {
        SettingsPersistenceTest.waitForStart();
        setOnTheChangeScreen("7f3k9");

        // a new licence, handed to protection as LicenseManager tells its listeners; parental
        // control is off and remote anti-theft on, so the finder still needs the code
        ProtectionManager.getInstance().onStatusChanged(ServiceState.Valid,
                new LicenceInfo(LicenceInfo.State.Valid, new Date(System.currentTimeMillis() + 100 * 86400000L)));

        // The expiry is now plus 100 * 86400000 ms, which is 100 days, so the licence handed over
        // is current; the code stored before it must still check out afterwards.
        assertTrue(FSMSPasswordUtility.checkPassword("7f3k9"));
    }

    @Test
    public void tooShortCodeIsNotTaken() {
        // Three characters, which the screen rejects as too short.
        SecurityCodeChangeActivity screen = setOnTheChangeScreen("12a");

        // A rejected code leaves the screen open with the error label filled in.
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.security_code_error_too_short),
                ((TextView) screen.findViewById(R.id.error_label)).getText().toString());
        // The refused code must not have been stored either.
        assertFalse(FSMSPasswordUtility.checkPassword("12a"));
    }

    /** Types the code in both fields of the change screen and taps Set. */
    private static SecurityCodeChangeActivity setOnTheChangeScreen(String code) {
        // A new activity is built on every call, so no test sees the field contents of another.
        SecurityCodeChangeActivity screen = Robolectric.buildActivity(SecurityCodeChangeActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.code_field)).setText(code);
        ((EditText) screen.findViewById(R.id.confirm_field)).setText(code);
        screen.findViewById(R.id.activity_security_code_change_button_set).performClick();
        // Runs the work the Set tap posted, such as storing the code and finishing, before the
        // caller asserts on it.
        ShadowLooper.idleMainLooper();
        return screen;
    }
}
