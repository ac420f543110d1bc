/*
 * Walks the app's own screen flow from the launcher activity. Each round builds the activity named
 * by the current intent and advances the looper until the activity finishes or starts another one.
 * It then prints its texts and takes the next started activity, first from the activity and then
 * from the application. The walk ends after MAX_SCREENS rounds, when nothing new is started, or
 * when the next intent has no component.
 */
package com.telteno.ms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command: Robolectric creates the Application from the manifest, then this launches
 * LauncherActivity and follows the activities that the program itself starts, printing each screen
 * reached (activity class and its visible texts). Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStart {

    /**
     * Caps the walk, so two screens that start each other cannot loop forever.
     */
    private static final int MAX_SCREENS = 12;

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "com.telteno.ms.ui.LauncherActivity");
        for (int screen = 0; screen < MAX_SCREENS && intent != null; screen++) {
            // The component class is loaded by reflection and must be an Activity subclass;
            // otherwise asSubclass throws ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, post-create, resume and visible,
            // so its layout exists before its texts are read.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Screens that wait (a splash, the start-up thread) get up to ten seconds of their clock.
            for (int second = 0; second < 10 && !activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() == null; second++) {
                // Each pass sleeps 100 ms of real time so background threads can post their
                // results, then moves the looper clock on one second. Ten passes thus give at most
                // ten clock seconds and about one real second.
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            System.out.println("Screen " + (screen + 1) + ": " + type.getName());
            for (String text : visibleTexts(activity.getWindow().getDecorView())) {
                System.out.println("    " + text);
            }
            // getNextStartedActivity removes the intent from the shadow's queue, so each start is
            // followed once.
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                // Starts made from a non-activity context such as the application are recorded on
                // the application's shadow instead.
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // An intent without a component is implicit and names no class that could be built, so
            // the walk stops there.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("Leaves the app: " + intent);
                intent = null;
            }
        }
    }

    /**
     * Depth-first collection of non-empty TextView texts. A view that is not VISIBLE stops the
     * descent, so nothing inside a hidden or gone group is listed. Buttons and EditTexts count
     * too, being TextView subclasses.
     */
    private static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
