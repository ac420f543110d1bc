package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
 * Job 2, first run: the terms screen stores the statistics choice on accept and leads on; leaving
 * it without accepting stores nothing and does not lead to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void acceptingTheTermsStoresTheStatisticsChoiceAndLeadsOn() {
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        eula.findViewById(R.id.statistics_usage_layout).performClick();
        eula.findViewById(R.id.accept_button).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED));
        Intent next = shadowOf(eula).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().equals(RuntimePermissionsActivity.class.getName())
                || next.getComponent().getClassName().equals(WelcomeScreenActivity.class.getName()));
    }

    @Test
    public void leavingTheTermsDoesNotReachTheMainScreen() {
        ActivityController<EulaActivity> controller = Robolectric.buildActivity(EulaActivity.class).setup();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();

        assertFalse(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName()));
    }
}
