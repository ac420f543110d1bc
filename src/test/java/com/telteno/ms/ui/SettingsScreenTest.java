/*
 * Opens SettingsActivity through open() and drives its data usage spinner, notification rows and
 * statistics opt-in. Each change is checked in ApplicationSettings.loadCache(). A second open()
 * then shows the stored values come back on a new screen. The spinner is driven by calling its
 * item-selected listener directly. The notification bits are read back through
 * storedNotifications, which turns the stored APP_NOTIFICATIONS int into an EnumSet.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.EnumSet;

/**
 * The settings screen as the drawer opens it: each choice changes the setting it names and is shown
 * again when the screen is opened anew.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Builds a new activity every time, so a reopened screen can show only what was stored.
     */
    private static SettingsActivity open() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Runs the work posted during setup, so the rows and spinner hold their loaded values
        // before the tests read them.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @Test
    public void choicesChangeTheirSettingsAndSurviveReopening() {
        SettingsActivity settings = open();

        // The data usage choice: "My own operator only" is item 2 and stored as 2.
        Spinner spinner = (Spinner) settings.findViewById(R.id.settings_data_usage_spinner);
        // Three data usage choices, at positions 0 to 2.
        assertEquals(3, spinner.getCount());
        // The listener is called directly with position 2 and id 2, as a real selection would do,
        // without needing a drawn dropdown.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
        assertEquals(2, ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.AV_DATA_USAGE));

        // Each notification row flips its own bit of the stored notification mask. From Android O
        // the rows show the system channel state, not the mask, and the master switch always shows
        // (and so re-stores) "on" (FsmsNotification.isEnabled): only the rows' stored bits are compared.
        int[] rows = {R.id.settings_enabled_sws_spec_notif_show_safe_app,
                R.id.settings_enabled_sws_spec_notif_show_trusted_banking,
                R.id.settings_enabled_sws_spec_notif_show_browser_enforcement,
                R.id.settings_enabled_sws_spec_notif_show_in_app_push};
        FsmsNotification[] names = {FsmsNotification.SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION,
                FsmsNotification.SHOW_TRUSTED_BANKING_SITE_NOTIFICATION,
                FsmsNotification.SHOW_BROWSER_ENFORCEMENT_NOTIFICATION,
                FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION};
        // Records each row's new state, so the same bits can be checked again after reopening.
        boolean[] expected = new boolean[rows.length];
        for (int i = 0; i < rows.length; i++) {
            FsmsSettingItem row = (FsmsSettingItem) settings.findViewById(rows[i]);
            // The state is read before the click, so the test holds whichever default the row
            // starts with.
            boolean shown = row.isChecked();
            row.performClick();
            // Only this row's own flag is compared, because the master switch can also rewrite the
            // mask.
            assertEquals(!shown, storedNotifications().contains(names[i]));
            expected[i] = !shown;
        }

        // The statistics opt-in (TrackingHelper always has its pipeline, so the row is shown).
        FsmsSettingItem tracking = (FsmsSettingItem) settings.findViewById(R.id.settings_enabled_sws_spec_notif_tracking);
        // The opt-in starts off here, so the click below must turn it on.
        assertFalse(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED));
        tracking.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED));

        // A fresh screen, whose spinner position and tracking row must come from the stored
        // values.
        SettingsActivity reopened = open();
        assertEquals(2, ((Spinner) reopened.findViewById(R.id.settings_data_usage_spinner)).getSelectedItemPosition());
        assertTrue(((FsmsSettingItem) reopened.findViewById(R.id.settings_enabled_sws_spec_notif_tracking)).isChecked());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(expected[i], storedNotifications().contains(names[i]));
        }
    }

    @Test
    public void wifiOnlyNeedsConfirmation() {
        SettingsActivity settings = open();
        Spinner spinner = (Spinner) settings.findViewById(R.id.settings_data_usage_spinner);

        // Position 1 is the Wi-Fi only choice, which asks for confirmation first.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        ShadowLooper.idleMainLooper();
        // Not stored until the Wi-Fi only dialog is confirmed.
        assertEquals(0, ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.AV_DATA_USAGE));

        // Answering the "settings.wifi_only" dialog with -1 is what stores the choice as 1.
        settings.onDialogResult("settings.wifi_only", -1, null);
        assertEquals(1, ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.AV_DATA_USAGE));
        // After confirmation the spinner stays on the confirmed choice.
        assertEquals(1, spinner.getSelectedItemPosition());
    }

    /**
     * Decodes the stored mask anew on each call, so it always reflects the latest write.
     */
    private static EnumSet<FsmsNotification> storedNotifications() {
        return FsmsNotification.fromBitmask(ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.APP_NOTIFICATIONS));
    }
}
