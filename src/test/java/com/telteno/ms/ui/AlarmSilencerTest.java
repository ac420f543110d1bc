/*
 * Touching AlarmSilencerActivity starts the anti-theft service with the ALARM_OFF action. Its
 * extra.at.extra value is "0" by default and "-2" when the activity was started with alarm_reset
 * set to true.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The silencer's part of the alarm: touching the alarm screen asks the anti-theft service to turn the
 * alarm off (ALARM_OFF, "-2" when the alarm was a reset). Starting the alarm needs the Finder
 * feature, which the licence gates.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSilencerTest {

    @Test
    public void touchAsksToTurnTheAlarmOff() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmSilencerActivity screen = Robolectric.buildActivity(AlarmSilencerActivity.class).setup().get();

        // A single ACTION_DOWN at (10, 10) is enough; no up event is sent.
        screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.telteno.ms.remote.at.ALARM_OFF", stop.getAction());
        // Without alarm_reset, the extra is "0".
        assertEquals("0", stop.getStringExtra("extra.at.extra"));
    }

    @Test
    public void touchAfterAResetAlarmTurnsItOffAsAReset() {
        Application app = RuntimeEnvironment.getApplication();
        // Setting alarm_reset to true is what switches the extra to "-2".
        Intent start = new Intent(app, AlarmSilencerActivity.class).putExtra("alarm_reset", true);
        AlarmSilencerActivity screen = Robolectric.buildActivity(AlarmSilencerActivity.class, start).setup().get();

        screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

        assertEquals("-2", shadowOf(app).getNextStartedService().getStringExtra("extra.at.extra"));
    }
}
