/*
 * Applies remotely pushed anti-virus settings: the feature's on/off state, the real-time tracking
 * flag, and the scheduled scan's on/off, frequency, weekday and time. Each path maps to an item
 * bound to one or more application settings keys. applyChanges visits the items in a fixed order,
 * collecting whether stored state changed and whether the scan scheduler must be reset. At the end
 * it either schedules the next scan or cancels the scan alarm, depending on the stored schedule
 * flag and the anti-virus state.
 */
package com.telteno.ms.settings.remote;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.RemoteAppSettingItem.RemoteAppSettingBooleanItem;
import com.telteno.ms.settings.RemoteAppSettingItem.RemoteAppSettingIntegerItem;

import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.ScanScheduler;
import app.core.ScanTimeUtils;
import app.core.SecureStore;

public class AntiVirusRemoteSettingsHandler extends FeatureRemoteSettingHandler {

    private final String rtpnPath = "/RTPN";
    private final String scheduledPath = "/Scheduled";
    private final String frequencyPath = "/Scheduled/Frequency";
    private final String weekDayPath = "/Scheduled/WeekDay";
    private final String timePath = "/Scheduled/Time";
    private final int weekDayMin = 1;
    private final int weekDayMax = 7;
    private final int timeMin = 0;
    /**
     * Time is given in minutes since midnight, so 1439 equals 23 * 60 + 59.
     */
    private final int timeMax = 1439; // 23h:59min

    public AntiVirusRemoteSettingsHandler() {

        // This single item is bound to two keys: scan upon installation and scan upon storage
        // mount.
        itemsByPath.put("/Value", new RemoteAppSettingBooleanItem(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION, ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED));
        itemsByPath.put(rtpnPath, new RemoteAppSettingBooleanItem(ApplicationSettings.Key.TRACKING_ALLOWED));
        itemsByPath.put(scheduledPath, new RemoteAppSettingBooleanItem(ApplicationSettings.Key.SCHEDULED_SCAN));
        // The two integers are the bounds handed to the item: frequency 1 to 3, and below, weekday
        // 1 to 7 and time 0 to 1439.
        itemsByPath.put(frequencyPath, new RemoteAppSettingIntegerItem(1, 3, ApplicationSettings.Key.SCAN_FREQUENCY));
        itemsByPath.put(weekDayPath, new RemoteAppSettingIntegerItem(weekDayMin, weekDayMax, ApplicationSettings.Key.SCAN_DAY));
        itemsByPath.put(timePath, new RemoteAppSettingIntegerItem(timeMin, timeMax, ApplicationSettings.Key.SCAN_TIME));
    }

    @Override
    public final boolean applyChanges() {

        final SecureStore appSettings = ApplicationSettings.loadCache();

        boolean stateChanged = false;
        boolean rebootScheduler = false;

        // enable or disable anti-virus
        RemoteAppSettingBooleanItem item = (RemoteAppSettingBooleanItem)itemsByPath.get("/Value");
        // This value later decides whether the scheduler is restarted or cancelled.
        boolean antiVirusEnabled = false;
        if (item != null) {

            if (item.value != null) {
                antiVirusEnabled = item.value;

                Context context = MobileSecurityApplication.getAppContext();
                final boolean enabled = ProtectionFeature.ANTI_VIRUS.isEnabled(context);

                if (enabled != antiVirusEnabled) {
                    // Changing the feature state also forces a scheduler reset, so disabling
                    // anti-virus ends in cancelScanAlarm.
                    ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.ANTI_VIRUS.ordinal(), antiVirusEnabled);
                    stateChanged = true;
                    rebootScheduler = true;
                }

            } else {
                // With no pushed value, the current state is used so that the final scheduler
                // decision reflects reality.
                antiVirusEnabled = ProtectionFeature.ANTI_VIRUS.isEnabled(MobileSecurityApplication.getAppContext());
            }

            if (item.applySettings()) {
                stateChanged = true;
            }

        } else {
            // treat a missing setting as enabled
            antiVirusEnabled = true;
        }

        item = (RemoteAppSettingBooleanItem)itemsByPath.get(rtpnPath);
        if (item != null) {

            if (item.value != null) {
                boolean rtpnEnabled = item.value;
                Boolean enabled = appSettings.getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED);
                // A stored null tracking value counts as a change, so the pushed value is stored.
                if (enabled == null || enabled.booleanValue() != rtpnEnabled) {
                    // The boolean is stored as its JSON text, so true is written as "true".
                    appSettings.putRaw(ApplicationSettings.Key.TRACKING_ALLOWED, appSettings.gson.toJson(rtpnEnabled, Boolean.TYPE));
                    stateChanged = true;
                }
            }

            if (item.applySettings()) {
                stateChanged = true;
            }
        }

        item = (RemoteAppSettingBooleanItem)itemsByPath.get(scheduledPath);

        if (item != null) {
            // A true result from pushBooleanValue means the scheduler must be reset.
            if (item.pushBooleanValue()) {
                rebootScheduler = true;
            }

            // A reset requested by an earlier step also marks stateChanged here, but only when
            // this item exists.
            if (rebootScheduler) {
                stateChanged = true;
            }

            if (item.applySettings()) {
                stateChanged = true;
            }
        }

        RemoteAppSettingIntegerItem intItem = (RemoteAppSettingIntegerItem)itemsByPath.get(frequencyPath);
        if (intItem != null) {
            if (intItem.pushIntegerValue()) {
                rebootScheduler = true;
            }

            if (rebootScheduler) {
                stateChanged = true;
            }

            if (intItem.applySettings()) {
                stateChanged = true;
            }
        }

        intItem = (RemoteAppSettingIntegerItem)itemsByPath.get(weekDayPath);
        if (intItem != null) {
            if (intItem.pushIntegerValue()) {
                rebootScheduler = true;
            }

            if (rebootScheduler) {
                stateChanged = true;
            }

            if (intItem.applySettings()) {
                stateChanged = true;
            }
        }

        intItem = (RemoteAppSettingIntegerItem)itemsByPath.get(timePath);
        if (intItem != null) {
            if (intItem.value != null) {
                // The minutes are split into hour and minute. For example, 570 gives hour 9 (570 /
                // 60) and minute 30 (570 % 60).
                final String timeString = ScanTimeUtils.DateUtils2.formatTime(intItem.value / 60, intItem.value % 60);

                // SCAN_TIME is stored as the formatted string, so the comparison uses the stored
                // string. A null formatting result leaves the store untouched.
                if (timeString != null && timeString.equals(appSettings.getString(ApplicationSettings.Key.SCAN_TIME)) == false) {
                    appSettings.putRaw(ApplicationSettings.Key.SCAN_TIME, timeString);
                    rebootScheduler = true;
                    stateChanged = true;
                }
            }

            if (intItem.applySettings()) {
                stateChanged = true;
            }
        }

        if (rebootScheduler == true) {
            Boolean enabled = appSettings.getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN);
            // The scan is rescheduled only when the stored schedule flag is true and anti-virus is
            // on. A missing schedule flag cancels the alarm.
            if (enabled != null && enabled.booleanValue() == true && antiVirusEnabled) {
                // reboot scan scheduler if settings were changed
                ScanScheduler.scheduleNextScan();
            } else {
                ScanScheduler.cancelScanAlarm();
            }
        }

        return stateChanged;
    }
}
