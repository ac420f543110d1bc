/*
 * Opens standalone screens with Robolectric and compares their texts and buttons, and the
 * activities or dialog fragments they start. Each test builds its activity fresh. It idles the
 * main looper where a dialog fragment is added through a posted transaction, and then finds that
 * fragment by its tag. The helper text reads the current text of a TextView by id, for every
 * assertion here.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.telteno.ms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * About and Legal, and the small screens other parts of the program open: each shows its texts and
 * buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * The application context used as the source of the explicit intents below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Throws ClassCastException if the id does not belong to a TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsTheVersionAndLinksAndLegalShowsTheLicences() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0 (cyberior)", text(about, R.id.about_activity_version));
        assertEquals("Terms of use", text(about, R.id.about_activity_eula));
        assertEquals("Privacy policy", text(about, R.id.about_activity_privacy));
        assertEquals("Copyright 2019", text(about, R.id.about_activity_copyright_notice));

        // Seven taps on the version reveal the hidden panel.
        View version = about.findViewById(R.id.about_activity_version);
        // Exactly seven taps; the panel must be visible after the seventh.
        for (int i = 0; i < 7; i++) {
            version.performClick();
        }
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_activity_secret_panel).getVisibility());

        about.findViewById(R.id.about_activity_legal).performClick();
        Intent legal = shadowOf(about).getNextStartedActivity();
        assertEquals(LegalActivity.class.getName(), legal.getComponent().getClassName());
        // The started intent is passed on, so LegalActivity gets the same extras it would get on a
        // device.
        LegalActivity licences = Robolectric.buildActivity(LegalActivity.class, legal).setup().get();
        // The licence texts reach the WebView through loadDataWithBaseURL, and the shadow keeps
        // the last data passed, so the HTML can be searched without rendering.
        String html = shadowOf((WebView) licences.findViewById(R.id.legal_licenses)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Gson"));
        assertTrue(html.contains("Apache License, Version 2.0"));
    }

    @Test
    public void quickTipsShowTheTipTheCallerAsksFor() {
        // The QuickTipsType extra chooses the tip shown; the assertions pin the title and
        // description this value gives.
        Intent intent = new Intent(app, QuickTipsActivity.class).putExtra("com.telteno.fsms.QuickTipsType", 7);
        QuickTipsActivity tips = Robolectric.buildActivity(QuickTipsActivity.class, intent).setup().get();
        assertEquals("Finder", text(tips, R.id.quickTipsTitle));
        assertTrue(text(tips, R.id.quickTipsDescription).startsWith("Finder helps you locate"));
    }

    @Test
    public void backgroundRestrictionWarningOffersSettingsAndExit() {
        BackgroundRestrictionWarningActivity warning =
                Robolectric.buildActivity(BackgroundRestrictionWarningActivity.class).setup().get();
        assertTrue(text(warning, R.id.backrs_message).startsWith("Sample Shield"));
        assertEquals("Open settings", text(warning, R.id.backrs_homescreen_button));
        assertEquals("Exit", text(warning, R.id.backrs_do_nothing_button));
        // Both buttons end in MobileSecurityApplication.exitApp (System.exit), so they are not pressed here.
    }

    @Test
    public void dialogHostsShowTheirDialogs() {
        // The notification type extra chooses the dialog; the check below looks for it by the tag
        // RESET_WARNING_DIALOG.
        Intent reset = new Intent(app, SettingChangedNotificationActivity.class)
                .putExtra("extra_setting_notification_type", 50002);
        SettingChangedNotificationActivity changed =
                Robolectric.buildActivity(SettingChangedNotificationActivity.class, reset).setup().get();
        // Runs the posted fragment transaction, so the dialog is in the fragment manager before it
        // is looked up.
        ShadowLooper.idleMainLooper();
        assertNotNull(changed.getSupportFragmentManager().findFragmentByTag("RESET_WARNING_DIALOG"));

        EulaUpdatedActivity eula = Robolectric.buildActivity(EulaUpdatedActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(eula.getSupportFragmentManager().findFragmentByTag("eulaupdated.dialog"));
        // Any answer closes the screen.
        eula.onDialogResult("eulaupdated.dialog", -1, null);
        assertTrue(eula.isFinishing());

        // Unknown Wi-Fi: the dialog names the VPN product; OK opens its store page and closes.
        UnknownWifiActivity wifi = Robolectric.buildActivity(UnknownWifiActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The dialog fragment's own view holds the message and the OK button.
        View dialog = wifi.getSupportFragmentManager().findFragmentByTag("wifi.dialog").getView();
        assertTrue(((TextView) dialog.findViewById(R.id.popup_message_text)).getText().toString().contains("Zephyr Privacy"));
        dialog.findViewById(R.id.button_ok).performClick();
        // Runs the work posted by the OK click, such as the store intent and finishing, before the
        // checks.
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(wifi).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the package id part of the data is compared, not the whole URI.
        assertTrue(store.getDataString().contains("com.telteno.freedome.vpn.security.privacy.android"));
        assertTrue(wifi.isFinishing());
    }
}
