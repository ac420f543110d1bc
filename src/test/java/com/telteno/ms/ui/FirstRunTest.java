/*
 * Plays the first-run terms screen in Robolectric. The first test ticks the statistics row,
 * accepts, and follows the permissions request into RuntimePermissionsActivity. It grants whatever
 * that screen asked for and hands the result back by hand, so that a second accept reaches the
 * welcome screen. The second test backs out of the terms and checks that nothing was accepted and
 * that the main screen was not started. The activities are built separately and linked by passing
 * the started intent on and delivering results through the shadows.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * First run: the terms screen stores the statistics choice on accept and leads on through
 * the permissions screen; leaving it without accepting stores nothing and does not lead to the main
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Accepting the terms with a start-up permission missing shows the permissions
     * screen; granting it there goes on to the welcome screen.
     */
    @Test
    public void acceptingTheTermsGoesThroughThePermissionsToWelcome() {
        ActivityController<EulaActivity> terms = Robolectric.buildActivity(EulaActivity.class).setup();
        EulaActivity eula = terms.get();
        // Ticks the statistics opt-in, which accept stores as TRACKING_ALLOWED.
        eula.findViewById(R.id.statistics_usage_layout).performClick();
        eula.findViewById(R.id.accept_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED));

        // In a fresh Robolectric app a start-up permission is missing, so accept starts the
        // permissions screen for a result instead of the welcome screen.
        Intent asked = shadowOf(eula).getNextStartedActivityForResult().intent;
        assertEquals(RuntimePermissionsActivity.class.getName(), asked.getComponent().getClassName());
        RuntimePermissionsActivity screen = Robolectric.buildActivity(RuntimePermissionsActivity.class, asked).setup().get();
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.requesting_permissions).getVisibility());
        // The requested permissions are read back from the shadow rather than listed here, so the
        // test follows whatever the screen asks for.
        String[] permissions = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertTrue(permissions.length > 0);

        // The grant is made in the shadow application before the callback, so that any re-check
        // the screen makes finds the permissions held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The zero-filled array means PERMISSION_GRANTED (0) for every requested permission.
        screen.onRequestPermissionsResult(111, permissions, new int[permissions.length]);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The permissions screen's RESULT_OK is fed back to the terms screen by hand, because the
        // two activities are not linked by Robolectric.
        shadowOf(eula).receiveResult(asked, Activity.RESULT_OK, null);
        // Back on the terms screen, accept goes on with the permissions granted.
        shadowOf(eula).clearNextStartedActivities();
        // This second accept runs with the permissions granted, so this time it starts the welcome
        // screen.
        eula.findViewById(R.id.accept_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(WelcomeScreenActivity.class.getName(),
                shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheTermsDoesNotReachTheMainScreen() {
        ActivityController<EulaActivity> controller = Robolectric.buildActivity(EulaActivity.class).setup();
        // Back is pressed before the activity is torn down, so that any work done on stop or
        // destroy has also run before the checks.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();

        assertFalse(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Starting nothing at all is also a pass; only a start of MainActivity fails.
        assertTrue(next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName()));
    }
}
