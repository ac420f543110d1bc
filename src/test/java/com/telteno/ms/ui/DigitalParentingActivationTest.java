/*
 * Runs the Digital Parenting activation for a child profile, then for an adult profile, in a
 * single test. The activation screen starts AntiTheftSettingUpActivity for a result. The wizard
 * advances on each resume once the shadow system reports the previous step done: device admin
 * active, then the accessibility service enabled. Returning RESULT_OK shows the protected-child
 * page and stores Family Rules as on. A new activation screen on an adult profile then turns
 * Family Rules off.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.parentalcontrol.ParentalControlSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.core.DeviceAdminHelper;
import app.core.ProtectionFeature;

/**
 * On a child profile the activation walks through device admin and accessibility, then shows
 * the protected-child page and stores Family Rules as on (the feature itself stays off without a
 * licence); an adult profile then turns Family Rules off. One test: the app's singletons keep
 * receivers registered with the application of the test that made them.
 */
@RunWith(RobolectricTestRunner.class)
public class DigitalParentingActivationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void childProfileWalksThroughAdminAndAccessibilityAndAnAdultTurnsItOff() {
        // The profile type and name are stored before the screen is built, because the screen's
        // text and behaviour depend on them.
        ApplicationSettings.loadCache().putBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, true);
        ApplicationSettings.loadCache().putString(ApplicationSettings.Key.SAFE_PROFILE_NAME, "Anna");
        DigitalParentingActivationActivity activation = Robolectric.buildActivity(DigitalParentingActivationActivity.class).setup().get();
        activation.findViewById(R.id.activate_button).performClick();
        // The wizard is started for a result, and extra type 3 selects this flow's steps.
        ShadowActivity.IntentForResult wizardStart = shadowOf(activation).getNextStartedActivityForResult();
        assertEquals(3, wizardStart.intent.getIntExtra("wizard.extra_type", 0));

        // Built from the captured intent so the wizard receives the same extras, including the
        // type.
        ActivityController<AntiTheftSettingUpActivity> controller =
                Robolectric.buildActivity(AntiTheftSettingUpActivity.class, wizardStart.intent).setup();
        AntiTheftSettingUpActivity wizard = controller.get();
        assertEquals(app.getString(R.string.wizard_device_admin), stepText(wizard));
        wizard.findViewById(R.id.wizard_next_button).performClick();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(wizard).getNextStartedActivityForResult().intent.getAction());
        // Marks the helper's admin component as active in the shadow policy manager, as if the
        // user had accepted.
        shadowOf(DeviceAdminHelper.getInstance().devicePolicyManager).setActiveAdmin(DeviceAdminHelper.getInstance().adminComponent);
        // Pausing and resuming makes the wizard re-check its step, which now moves on to
        // accessibility.
        controller.pause().resume();
        assertEquals(app.getString(R.string.wizard_accessibility), stepText(wizard));
        wizard.findViewById(R.id.wizard_next_button).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(wizard).getNextStartedActivity().getAction());
        // Enables the app's accessibility service through the secure setting, using the flattened
        // component name.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, FsAccessibilityService.class).flattenToString());
        controller.pause().resume();
        // With both steps satisfied, the resume finishes the wizard.
        assertTrue(wizard.isFinishing());

        // Delivers RESULT_OK for the original request intent back to the activation screen.
        shadowOf(activation).receiveResult(wizardStart.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, activation.findViewById(R.id.views_for_finished_screen).getVisibility());
        assertEquals(app.getString(R.string.this_device_is_protected_for_named_child, "Anna"),
                ((TextView) activation.findViewById(R.id.description)).getText().toString());
        assertTrue(ParentalControlSettings.getInstance().isParentalControlEnabled());
        // The stored setting is on, but the feature stays off without a licence.
        assertFalse(ProtectionFeature.PARENTAL_CONTROL.isEnabled(app));

        // the same device signed in with an adult profile
        ApplicationSettings.loadCache().putBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, false);
        // The new screen reads the adult flag on setup and turns Family Rules off.
        DigitalParentingActivationActivity adult = Robolectric.buildActivity(DigitalParentingActivationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertFalse(ParentalControlSettings.getInstance().isParentalControlEnabled());
        assertEquals(View.VISIBLE, adult.findViewById(R.id.close_button).getVisibility());
        assertEquals(View.GONE, adult.findViewById(R.id.activate_button).getVisibility());
        // the helper's policy manager outlives this test's application
        DeviceAdminHelper.getInstance().devicePolicyManager.removeActiveAdmin(DeviceAdminHelper.getInstance().adminComponent);
    }

    private static String stepText(AntiTheftSettingUpActivity wizard) {
        return ((TextView) wizard.findViewById(R.id.wizard_step_text)).getText().toString();
    }
}
