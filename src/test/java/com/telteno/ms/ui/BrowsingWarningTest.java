/*
 * Covers two paths to BrowsingWarningActivityAOSP. The first test opens it for a blocked address
 * and follows the safe-browser button through the activities it starts. The second schedules the
 * degraded warning and starts SafeBrowsingService twice with a configure intent, expecting the
 * warning activity only the first time.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.R;
import com.telteno.ms.browserhistory.SafeBrowsingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The browsing warning for a blocked address, and on API 35 the degraded warning
 * that SafeBrowsingService shows once after an upgrade scheduled it.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingWarningTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void warningNamesTheAddressAndOffersTheSafeBrowser() {
        Intent intent = new Intent(app, BrowsingWarningActivityAOSP.class)
                .putExtra("extra_url", "http://harmful.example/download/");
        BrowsingWarningActivityAOSP screen = Robolectric.buildActivity(BrowsingWarningActivityAOSP.class, intent).setup().get();
        // DialogFragment.show commits its transaction asynchronously; idling lets the fragment and
        // its view exist before the lookup.
        ShadowLooper.idleMainLooper();

        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog.blocked");
        View view = dialog.getView();
        assertEquals(app.getString(R.string.blocked_page_warning_text, "harmful.example/download"),
                ((TextView) view.findViewById(R.id.blocked_page_warning_text)).getText().toString());
        // isShown requires the leave button and all its ancestors to be visible, not just the
        // button itself.
        assertTrue(view.findViewById(R.id.blocked_page_leave).isShown());

        view.findViewById(R.id.blocked_page_open_safe_browser).performClick();
        ShadowLooper.idleMainLooper();
        // the Safe Browser opens, and closing the warning returns to the main screen's browser page
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("intent_show_sb", false));
        assertEquals(BrowserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void degradedWarningIsShownOnlyOnce() {
        // One configure intent, with the enabled flag set, is reused for both service starts.
        Intent configure = new Intent(app, SafeBrowsingService.class)
                .setAction("com.telteno.ms.browserhistory.action.CONFIGURE").putExtra("settings.is.enabled", true);

        // the upgrade step schedules it; the next configure shows it
        SafeBrowsingService.scheduleDegradedWarning();
        // A fresh service instance handles start id 1; the scheduled warning opens the warning
        // activity with extra_show_degrade.
        Robolectric.buildService(SafeBrowsingService.class, configure).create().startCommand(0, 1);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowsingWarningActivityAOSP.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getBooleanExtra("extra_show_degrade", false));

        SafeBrowsingService.scheduleDegradedWarning();
        // A new service instance and a second scheduling still start nothing. The record that the
        // warning was shown therefore outlives any single service instance.
        Robolectric.buildService(SafeBrowsingService.class, configure).create().startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
