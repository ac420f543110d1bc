/*
 * Covers the daily time limit for one app through the shared AppControlSettings store from
 * ProtectionManager. Before each test, app control is enabled, the game gets the
 * AllowWithTimeLimits policy, and a limit is chosen on the seek bar. One test checks that the
 * limit is stored for all seven days and that, unlicensed, nearing it produces no toast. The other
 * starts ProtectionService with the reset action and checks that usage is cleared and the reset
 * alarm is armed again.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.core.AppControlSettings;
import app.core.ProtectionManager;
import app.core.SettingKey;

/**
 * The daily limit chosen on ParentalControlSetDailyLimitActivity is stored for every day;
 * without a licence the rule store reports the service as not running, so use past the limit is
 * neither blocked nor warned about; the daily reset alarm clears yesterday's use and arms the next.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyLimitTest {

    private static final String GAME = "com.example.game";
    /**
     * 10,800,000 ms, more than the two-hour limit the seek bar sets.
     */
    private static final int THREE_HOURS = 3 * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in limitGame, so both tests act on the same store the screen wrote to.
     */
    private AppControlSettings rules;

    @Before
    public void limitGame() {
        rules = ProtectionManager.getInstance().getFeatureStore();
        rules.setBoolSetting(SettingKey.APPLICATION_CONTROL_ENABLED, true);
        rules.setPolicy(GAME, AppControlSettings.AppPolicy.AllowWithTimeLimits);
        ActivityController<ParentalControlSetDailyLimitActivity> controller =
                Robolectric.buildActivity(ParentalControlSetDailyLimitActivity.class).setup();
        ((SeekBar) controller.get().findViewById(R.id.dailylimit_seekbar)).setProgress(3);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.parental_control_daily_allowed_time_hh, "2"),
                ((TextView) controller.get().findViewById(R.id.dailylimit_label)).getText().toString());
        // Only paused, so the tests run after the screen has left the foreground.
        controller.pause();
    }

    @Test
    public void limitIsStoredForEveryDayButNeitherWarnedNorEnforcedWithoutALicence() {
        // Calendar.SUNDAY is 1 and SATURDAY is 7, so the loop covers all seven days.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            assertEquals(2 * 60 * 60 * 1000, rules.getDayLimits(day).dailyLimit);
        }
        // Started so that a running service receives the usage change below.
        Robolectric.buildService(ProtectionService.class).create().startCommand(0, 1);

        // four minutes left: the usage change reaches the running service, whose toast is licence-gated
        rules.setLastSeen(GAME, new Date());
        // 7,200,000 − 240,000 = 6,960,000 ms used, leaving four minutes of the two-hour limit.
        rules.setCounter(GAME, 2 * 60 * 60 * 1000 - 4 * 60 * 1000);
        // Advances the main looper by three seconds so delayed handlers triggered by the change
        // get to run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertNull(ShadowToast.getLatestToast());
        // The rule store reports the service as not running even though one was started.
        assertFalse(rules.isServiceRunning(app));
    }

    @Test
    public void dailyResetAlarmClearsYesterdaysUseAndArmsTheNextReset() {
        // The child-profile flag applies to this test only and is set back to false at its end.
        ApplicationSettings.loadCache().putBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, true);
        // Last seen 24 hours ago, so the three hours of use count as yesterday's.
        rules.setLastSeen(GAME, new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000L));
        rules.setCounter(GAME, THREE_HOURS);
        // Only the game has a counter here, so the total equals its 10,800,000 ms.
        assertEquals(THREE_HOURS, rules.getTotalUsage());

        Intent alarm = new Intent(app, ProtectionService.class).setAction("reset_daily_limit_action");
        Robolectric.buildService(ProtectionService.class, alarm).create().startCommand(0, 1);

        assertEquals(0, rules.getTotalUsage());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm's pending intent carries the same reset action, so each reset arms the next
        // one.
        Intent next = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("reset_daily_limit_action", next.getAction());
        ApplicationSettings.loadCache().putBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, false);
    }
}
