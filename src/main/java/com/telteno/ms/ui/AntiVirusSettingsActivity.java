/*
 * Shows and edits the anti-virus settings: the feature switch, boot scan, and the scheduled scan's
 * switch, frequency, week day and time. refreshViews reads each value from the cached
 * ApplicationSettings and hides schedule rows that do not apply. Clicks, choice dialogs and the
 * time picker write values with putRaw, then refresh. settingsChanging marks a write made here, so
 * onValue does not close the screen for that schedule key; a change to either scan-trigger key
 * closes it in every case. The settings listener is held only between onResume and onPause.
 */
package com.telteno.ms.ui;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.TimePicker;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.InfectionMonitor;
import app.core.NotificationHelper;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.ScanTimeUtils.DateUtils2;
import app.core.ValueCallback;

public class AntiVirusSettingsActivity extends BaseFullScreenActivity implements AppDialog.IDialogListener, View.OnClickListener, TimePickerDialog.OnTimeSetListener, ValueCallback {

    /**
     * Indexed by the stored SCAN_DAY minus one in refreshViews.
     */
    private final String[] weekDayNames = DateUtils2.getWeekDayNames();
    private final ApplicationSettings appSettings = ApplicationSettings.loadCache();

    /**
     * The feature switch, editable only when both scan-trigger keys are editable.
     */
    private FsmsSettingItem antiVirusItem;
    /** Boot scan setting */
    private FsmsSettingItem bootScanItem;
    private FsmsSettingItem scheduledScanItem;
    private FsmsSettingItem frequencyItem;
    private FsmsSettingItem weekDayItem;
    private FsmsSettingItem scanTimeItem;
    /**
     * Three separators: the first two follow the scheduled switch, and the last follows weekly
     * mode.
     */
    private View[] separatorViews;
    /**
     * While set, onValue ignores the schedule keys; the next onValue call of any key clears it, so
     * only one callback is skipped per local write.
     */
    private boolean settingsChanging = false;

    @Override
    public final void onValue(final Object param) {
        final ApplicationSettings.Key key = (ApplicationSettings.Key) param;
        if (key == ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION || key == ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED
                || (!settingsChanging && (key == ApplicationSettings.Key.SCHEDULED_SCAN || key == ApplicationSettings.Key.SCAN_FREQUENCY
                        || key == ApplicationSettings.Key.SCAN_DAY || key == ApplicationSettings.Key.SCAN_TIME))) {
            finish();
        }
        // Cleared after any single callback, so a later outside change to a schedule key closes
        // the screen.
        if (settingsChanging) {
            settingsChanging = false;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_antivirus_settings_layout);

        antiVirusItem = (FsmsSettingItem) findViewById(R.id.anti_virus_item);
        /** Boot scan setting */
        bootScanItem = (FsmsSettingItem) findViewById(R.id.boot_scan_item);
        scheduledScanItem = (FsmsSettingItem) findViewById(R.id.scheduled_scan_item);
        frequencyItem = (FsmsSettingItem) findViewById(R.id.scan_frequency_item);
        weekDayItem = (FsmsSettingItem) findViewById(R.id.scan_day_item);
        scanTimeItem = (FsmsSettingItem) findViewById(R.id.scan_time_item);

        antiVirusItem.setOnClickListener(this);
        /** Boot scan setting */
        bootScanItem.setOnClickListener(this);
        scheduledScanItem.setOnClickListener(this);
        frequencyItem.setOnClickListener(this);
        weekDayItem.setOnClickListener(this);
        scanTimeItem.setOnClickListener(this);

        // The order matters because refreshViews treats the last entry as the weekly separator.
        separatorViews = new View[] { findViewById(R.id.separator1), findViewById(R.id.separator2), findViewById(R.id.separator3) };
    }

    /** @see android.app.Activity#onResume() */
    @Override
    public void onResume() {
        super.onResume();
        // Values are reread on every return, because they may have changed while the screen was
        // paused.
        refreshViews();
        ApplicationSettings.loadCache().addListener(this);
    }

    /** @see android.app.Activity#onPause() */
    @Override
    public void onPause() {
        ApplicationSettings.loadCache().removeListener((ValueCallback) this);
        super.onPause();
    }

    private void refreshViews() {
        antiVirusItem.setChecked(ProtectionFeature.ANTI_VIRUS.isEnabled(this));
        antiVirusItem.setEditable(appSettings.isEditable(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION)
                && appSettings.isEditable(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED));

        /** Boot scan setting */
        final boolean isBootScanEnabled = appSettings.getBoolean(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED);
        bootScanItem.setChecked(isBootScanEnabled);
        bootScanItem.setEditable(appSettings.isEditable(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED));

        final boolean isScheduledScanEnabled = appSettings.getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN);
        scheduledScanItem.setChecked(isScheduledScanEnabled);
        scheduledScanItem.setEditable(appSettings.isEditable(ApplicationSettings.Key.SCHEDULED_SCAN));

        final int scanFrequencyInt = appSettings.getInt(ApplicationSettings.Key.SCAN_FREQUENCY);
        // Any stored frequency other than 1 (daily) or 2 (weekly) shows the monthly text.
        String frequencyString = "The scan will be performed every 1st of the month.";
        if (scanFrequencyInt == 1) {
            frequencyString = "Daily";
        } else if (scanFrequencyInt == 2) {
            frequencyString = "Weekly";
        }
        frequencyItem.setDescription(frequencyString);

        frequencyItem.setEditable(appSettings.isEditable(ApplicationSettings.Key.SCAN_FREQUENCY));

        // SCAN_DAY is stored one-based (choice index plus one in onDialogKey); for example, a
        // stored 2 shows weekDayNames[1].
        final int scanDay = appSettings.getInt(ApplicationSettings.Key.SCAN_DAY) - 1;
        weekDayItem.setDescription(weekDayNames[scanDay]);
        weekDayItem.setEditable(appSettings.isEditable(ApplicationSettings.Key.SCAN_DAY));

        final String scanTime = appSettings.getString(ApplicationSettings.Key.SCAN_TIME);
        scanTimeItem.setDescription(DateUtils2.formatScanTime(scanTime, this));
        scanTimeItem.setEditable(appSettings.isEditable(ApplicationSettings.Key.SCAN_TIME));

        // Frequency, time and the first two separators show only while scheduled scan is on; the
        // day row and last separator need frequency 2 as well.
        final boolean scannedEnabled = scheduledScanItem.isChecked();
        final boolean isPeriodicEnabled = scannedEnabled && scanFrequencyInt == 2;
        frequencyItem.setVisibility(scannedEnabled ? View.VISIBLE : View.GONE);
        weekDayItem.setVisibility(isPeriodicEnabled ? View.VISIBLE : View.GONE);
        separatorViews[separatorViews.length - 1].setVisibility(isPeriodicEnabled ? View.VISIBLE : View.GONE);
        scanTimeItem.setVisibility(scannedEnabled ? View.VISIBLE : View.GONE);
        separatorViews[0].setVisibility(scannedEnabled ? View.VISIBLE : View.GONE);
        separatorViews[1].setVisibility(scannedEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(final View view) {
        // No action is taken when the helper returns true for this view.
        if (!UiHelper.toastIfDisabledDefault(this, view)) {
            String tagOfDialog = null;
            switch (view.getId()) {

            case R.id.anti_virus_item: {
                // Turning on is posted at once; turning off only opens the disabling dialog, and
                // the change is posted after it is confirmed.
                antiVirusItem.setChecked(!antiVirusItem.isChecked());
                if (antiVirusItem.isChecked()) {
                    ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.ANTI_VIRUS.ordinal(), true);
                }
                // No disabling dialog is requested while another dialog is current.
                tagOfDialog = (!antiVirusItem.isChecked() && currentDialogTag == null) ? "anti.virus.disabling" : null;
                break;
            }

            /** Boot scan setting */
            case R.id.boot_scan_item: {
                bootScanItem.setChecked(!bootScanItem.isChecked());
                // Stored as a JSON boolean; settingsChanging is not needed because onValue ignores
                // this key.
                appSettings.putRaw(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED, appSettings.gson.toJson(Boolean.valueOf(bootScanItem.isChecked()), Boolean.TYPE));
                break;
            }

            case R.id.scheduled_scan_item: {
                final boolean newValue = !scheduledScanItem.isChecked();
                scheduledScanItem.setChecked(newValue);
                // Set before putRaw so the callback for SCHEDULED_SCAN does not finish the
                // activity.
                settingsChanging = true;

                appSettings.putRaw(ApplicationSettings.Key.SCHEDULED_SCAN,
                        appSettings.gson.toJson(Boolean.valueOf(scheduledScanItem.isChecked()), Boolean.TYPE));
                refreshViews();
                break;
            }

            case R.id.scan_frequency_item: {
                tagOfDialog = "anti.virus.scheduled.frequency";
                break;
            }

            case R.id.scan_day_item: {
                tagOfDialog = "anti.virus.scheduled.frequency.week.day";
                break;
            }

            case R.id.scan_time_item: {
                tagOfDialog = "anti.virus.scheduled.time.picker";
                break;
            }

            default:
                break;
            }

            if (tagOfDialog != null) {
                showDialog(tagOfDialog);
            }

        }
    }

    @Override
    public final void onDialogResult(final int option, final String tag) {
        super.onDialogResult(option, tag);
        if (option == 2) {
            settingsChanging = true;
        }
        if ("anti.virus.disabling".equals(tag)) {
            if (option == 2) {
                InfectionMonitor infectionMonitor = ProtectionManager.getInstance().infectionMonitor;
                infectionMonitor.infectedCount = 0;
                infectionMonitor.riskCount = 0;
                new NotificationHelper(MobileSecurityApplication.getAppContext()).notificationManager.cancel(-5);
                final ProtectionManager controller = ProtectionManager.getInstance();
                controller.postFeatureChange(ProtectionFeature.ANTI_VIRUS.ordinal(), false);
                finish();
            } else {
                runOnUiThread(new Runnable() {

                    public void run() {
                        refreshViews();
                    }
                });
            }
        }
    }

    @Override
    public final void onDialogKey(final int selectedItem, final String tag) {
        super.onDialogKey(selectedItem, tag);
        if ("anti.virus.scheduled.frequency".equals(tag)) {
            settingsChanging = true;
            appSettings.putRaw(ApplicationSettings.Key.SCAN_FREQUENCY, appSettings.gson.toJson(Integer.valueOf(selectedItem + 1), Integer.TYPE));
        } else if ("anti.virus.scheduled.frequency.week.day".equals(tag)) {
            settingsChanging = true;
            appSettings.putRaw(ApplicationSettings.Key.SCAN_DAY, appSettings.gson.toJson(Integer.valueOf(selectedItem + 1), Integer.TYPE));
        }
        dismissCurrentDialog();
        refreshViews();
    }

    @Override
    public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
        settingsChanging = true;
        String scanTimeString = DateUtils2.formatTime(hourOfDay, minute);
        appSettings.putRaw(ApplicationSettings.Key.SCAN_TIME, scanTimeString);
        runOnUiThread(new Runnable() {

            public void run() {
                refreshViews();
            }
        });
    }

    @Override
    protected final String createDialog(final String tag) {
        if ("anti.virus.disabling".equals(tag)) {
            Bundle args = new Bundle();
            args.putInt("param1", R.string.ms_antivirus_disabling_warning);
            return AppDialog.showConfirmDialog(200, args, "anti.virus.disabling", this, this);
        } else if ("anti.virus.scheduled.frequency".equals(tag)) {
            return AppDialog.showChoiceDialog(304, "anti.virus.scheduled.frequency", this, this);
        } else if ("anti.virus.scheduled.frequency.week.day".equals(tag)) {
            return AppDialog.showChoiceDialog(305, "anti.virus.scheduled.frequency.week.day", this, this);
        } else if ("anti.virus.scheduled.time.picker".equals(tag)) {
            // The picker opens at the stored scan time, passed as hour and minute.
            Time time = DateUtils2.parseTime(appSettings.getString(ApplicationSettings.Key.SCAN_TIME));
            Bundle args = new Bundle();
            args.putInt("param1", time.hour);
            args.putInt("param2", time.minute);
            return AppDialog.showTimePickerDialog(args, "anti.virus.scheduled.time.picker", this, this, this);
        }
        return null;
    }

    @Override
    public final String getScreenName() {
        return "antivirus_settings_activity";
    }

}
