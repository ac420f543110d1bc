/*
 * Builds the settings screen: notification toggles, the data-usage choice, account and licence-key
 * entry, and uninstall. The activity reacts to settings changes, clicks and dialog results by
 * posting numbered messages to one Handler, and handleMessage does the work for each number.
 * Settings values are read from ApplicationSettings.loadCache() and written back as Gson-encoded
 * raw values. The settings listener is registered in onResume and removed in onPause, and pending
 * handler messages are dropped on pause. The activation result code and a flag to reopen the key
 * editor persist across recreation through the saved-instance Bundle.
 */
package com.telteno.ms.ui;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.common.PackageUtility;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EnterSecurityCodeDialog;
import com.telteno.ms.ui.dialogs.SettingsWifiOnlyDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.core.AntiVirusController;
import app.core.AppEnvironment;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.SecureStore;
import app.core.ValueCallback;

public class SettingsActivity extends BaseFullScreenActivity implements AdapterView.OnItemSelectedListener, BaseDialog.DialogResultListener, View.OnClickListener, ValueCallback, Handler.Callback, FsmsSimpleSwitchItem.OnCheckedChangeListener {
    /**
     * Bundle key that carries the entered licence key from onDialogResult to handler message 8.
     */
    private final String licenseKeyBundleKey = "settings.licenseKey";
    private final int startMode = 1;
    private final ApplicationSettings settings = ApplicationSettings.loadCache();
    private Handler handler;
    private Spinner dataUsageSpinner;
    /**
     * Result code of the last UpdateHelperActivity run, shown by the update error dialog; reset to
     * 142 once that dialog is dismissed or no dialog is open.
     */
    private int updateResult = 142;
    /**
     * Set when the activation result is -19, so closing the error dialog reopens the licence-key
     * editor.
     */
    private boolean relaunchEditor = false;
    private final String updateResultKey = "settingsactivity.update_result";
    private final String relaunchEditorKey = "settingsactivity.relaunch_editor";
    private FsmsSettingItem trackingItem;
    private FsmsSettingItem wifiWarnItem;
    private FsmsSettingItem installedAppSafeItem;
    private FsmsSettingItem trustedBankingItem;
    private FsmsSettingItem browserEnforcementItem;
    private FsmsSettingItem inAppPushItem;
    private LinearLayout appNotificationsContainer;
    private FsmsSimpleSwitchItem appNotificationsSwitch;
    private TextView titleText;

    /**
     * Settings change callback; it only posts message 1, so refreshSwitches runs on the handler's
     * thread instead of inside the listener call.
     */
    @Override
    public final void onValue(Object changed) {
        ApplicationSettings.Key key = (ApplicationSettings.Key) changed;
        if (key == ApplicationSettings.Key.TRACKING_ALLOWED
                || key == ApplicationSettings.Key.APP_NOTIFICATIONS) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        // Every message code used below is handled by handleMessage on this activity.
        this.handler = new Handler(this);

        LinearLayout openSetingsAfterOreoUpdateNote = (LinearLayout) findViewById(R.id.settings_oreo_update_note);
        LinearLayout uniqueSettingsNote = (LinearLayout) findViewById(R.id.settings_unique_notification_note);
        // Before Oreo only the generic note is shown; from Oreo on, the update note text depends
        // on how long ago this screen was first opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // prevent showing note on Pre-Oreo
            openSetingsAfterOreoUpdateNote.setVisibility(View.GONE);
            uniqueSettingsNote.setVisibility(View.VISIBLE);
        } else { // Oreo settings note
            boolean afterLimit;
            Date openSettingsAfterOreoUpdate =
                    ApplicationSettings.loadCache()
                            .getDate(ApplicationSettings.Key.OPEN_SETTINGS_AFTER_OREO_UPDATE);
            // A stored date later than the epoch means the screen was opened before; otherwise the
            // current date is saved and the limit counts from now.
            if (openSettingsAfterOreoUpdate.after(new Date(0))) {
                // It has been opened before, check whether the limit has passed
                final Date currentDate = new Date();
                Calendar calendarLimit = new GregorianCalendar();
                calendarLimit.setTime(openSettingsAfterOreoUpdate);
                // Example: first opened 31 days ago, so the limit lies one day in the past and
                // afterLimit is true.
                calendarLimit.add(Calendar.DAY_OF_YEAR, 30); // 30 days limit
                Calendar calendarCurrDate = new GregorianCalendar();
                calendarCurrDate.setTime(currentDate);

                afterLimit = calendarCurrDate.after(calendarLimit);
            } else {
                // Save the first opening date so the limit can be checked next time
                ApplicationSettings.loadCache()
                        .putDate(
                                ApplicationSettings.Key.OPEN_SETTINGS_AFTER_OREO_UPDATE, new Date());
                afterLimit = false;
            }

            String updateMessage = "You can modify notification settings in <a href=#link>App notifications</a>.";
            // The longer message only appears while disabled notifications exist and the 30-day
            // window is still open.
            if (FsmsNotification.hasDisabledNotifications() && !afterLimit) {
                updateMessage = "We noticed that you had some customised notification settings previously, which are no longer supported in this new version. You can check your settings in <a href=#link>App notifications</a>.";
            }

            // Copied into a final local so the anonymous link callback can read it.
            final boolean simpleAppNotification = !afterLimit;
            TextView textUpdate = (TextView) findViewById(R.id.textoreoupdate);
            UiHelper.setLinkedHtmlText(
                    textUpdate,
                    updateMessage,
                    new UiHelper.ITextViewLinkCallback() {
                        @Override
                        public final void onLinkClicked(View v, URLSpan urlSpan) {
                            Intent intent =
                                    new Intent(
                                            Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            startActivity(intent);
                            // Date(1) is after the epoch, and 30 days after it is long past, so
                            // the next onCreate computes afterLimit as true and shows the plain
                            // message.
                            if (simpleAppNotification) {
                                // mark the limit as passed so the warning is not shown again
                                ApplicationSettings.loadCache()
                                        .putDate(
                                                ApplicationSettings.Key.OPEN_SETTINGS_AFTER_OREO_UPDATE,
                                                new Date(1));
                            }
                        }
                    });
        }

        // The master notification switch reports to onItemCheckedChanged; the individual items
        // below report to onClick.
        this.appNotificationsSwitch =
                (FsmsSimpleSwitchItem) this.findViewById(R.id.settings_enabled_sws_notif_switch);
        this.appNotificationsSwitch.setOnCheckedChangedListener(this);
        this.appNotificationsContainer =
                (LinearLayout)
                        this.findViewById(R.id.settings_enable_sws_notif_spec_switches_section);

        this.installedAppSafeItem =
                (FsmsSettingItem)
                        this.findViewById(R.id.settings_enabled_sws_spec_notif_show_safe_app);
        this.installedAppSafeItem.setOnClickListener(this);

        this.wifiWarnItem =
                (FsmsSettingItem)
                        this.findViewById(R.id.settings_enabled_sws_spec_notif_show_wifi_warning);
        MobileSecurityApplication.getAppContext();
        // The Wi-Fi warning item stays hidden, so refreshSwitches skips it because isShown is
        // false.
        wifiWarnItem.setVisibility(View.GONE);

        trustedBankingItem =
                (FsmsSettingItem)
                        this.findViewById(
                                R.id.settings_enabled_sws_spec_notif_show_trusted_banking);
        // The banking item gets a click listener only when banking protection is enabled;
        // otherwise it is hidden.
        if (ProtectionFeature.BANKING_PROTECTION.isEnabled(
                MobileSecurityApplication.getAppContext())) {
            this.trustedBankingItem.setOnClickListener(this);
        } else this.trustedBankingItem.setVisibility(View.GONE);

        inAppPushItem =
                (FsmsSettingItem)
                        this.findViewById(R.id.settings_enabled_sws_spec_notif_show_in_app_push);
        this.inAppPushItem.setOnClickListener(this);

        this.browserEnforcementItem =
                (FsmsSettingItem)
                        this.findViewById(
                                R.id.settings_enabled_sws_spec_notif_show_browser_enforcement);
        this.browserEnforcementItem.setOnClickListener(this);

        this.trackingItem =
                (FsmsSettingItem) this.findViewById(R.id.settings_enabled_sws_spec_notif_tracking);

        // Without the tracking pipeline the whole tracking section is hidden, not just the item.
        if (TrackingHelper.isPipelineEnabled()) {
            this.trackingItem.setOnClickListener(this);
        } else {
            this.findViewById(R.id.settings_enabled_sws_spec_notif_tracking_section)
                    .setVisibility(View.GONE);
        }

        // Animates the notification container appearing and disappearing over 200 ms when
        // refreshSwitches changes its visibility.
        LayoutTransition transition = new LayoutTransition();
        transition.setDuration(200);
        ViewGroup settingsNotificationsLayout =
                (ViewGroup) appNotificationsContainer.getParent();
        settingsNotificationsLayout.setLayoutTransition(transition);

        AppEnvironment.getInstance();
        // The device counts as activated when a custom endpoint is set or a non-empty activation
        // code is stored.
        boolean hasActivation =
                AppEnvironment.hasCustomEndpoint()
                        || !TextUtils.isEmpty(
                                ApplicationSettings.loadCache()
                                        .getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE));

        // The account section needs an activation URL and an activated device
        boolean hasActivationUrl = (!"https://activation.example/activate/v2/".isEmpty());

        // The licence status section opens AccountDetailsActivity when shown.
        if (true == hasActivationUrl && hasActivation) {
            TextView licenceStatus = (TextView) this.findViewById(R.id.settings_licence_status_text);
            licenceStatus.setText(String.format("%1$s account", "Device Security Software"));
            findViewById(R.id.settings_licence_status_section).setOnClickListener(this);
        } else {
            findViewById(R.id.settings_licence_status_section).setVisibility(View.GONE);
        }

        // The enter-new-code row posts message 7 with arg1 1, which clears the stored key before
        // showing the editor.
        if (UiHelper.hasEnterNewCodeOption(getResources())) {
            findViewById(R.id.settings_account_enter_new_code_section).setOnClickListener(this);
        } else {
            findViewById(R.id.settings_account_enter_new_code_section).setVisibility(View.GONE);
        }

        findViewById(R.id.settings_uninstall_section).setOnClickListener(this);

        setupDataUsageSpinner();

        titleText = (TextView) this.findViewById(R.id.settings_title);

        // check if it's after uninstall request
        Intent intent = this.getIntent();
        // The extra is removed and the intent replaced so that recreating the activity does not
        // start the uninstall flow a second time.
        if (intent.getBooleanExtra("do_uninstall", false)) {
            intent.removeExtra("do_uninstall");
            this.setIntent(intent);
            this.handler.sendEmptyMessage(3);
        }

        // Restores the values written in onSaveInstanceState so a recreated error dialog shows the
        // same code and still reopens the editor.
        if (savedInstanceState != null) {
            this.updateResult = savedInstanceState.getInt(this.updateResultKey);
            this.relaunchEditor = savedInstanceState.getBoolean(this.relaunchEditorKey);
        }
    }

    /**
     * Fills the data-usage spinner with three options whose values 0, 1 and 2 equal their list
     * positions, so the stored AV_DATA_USAGE value doubles as the selection index; the section is
     * hidden without anti-virus resources or a mobile network.
     */
    public final void setupDataUsageSpinner() {
        // the data usage choice is only offered when a mobile network exists
        if (ProtectionFeature.ANTI_VIRUS.isResourceEnabled(this)
                && ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                        != null) {
            List<SpinnerWrapper> list = new ArrayList<SpinnerWrapper>();
            list.add(
                    new SpinnerWrapper(
                            Integer.valueOf(0), "Use any available network"));
            list.add(
                    new SpinnerWrapper(
                            Integer.valueOf(1), "Use WiFi networks only"));
            list.add(
                    new SpinnerWrapper(
                            Integer.valueOf(2),
                            "My own operator only"));
            ArrayAdapter<SpinnerWrapper> dataAdapter =
                    new ArrayAdapter<SpinnerWrapper>(
                            this, android.R.layout.simple_spinner_item, list);

            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            dataUsageSpinner = (Spinner) this.findViewById(R.id.settings_data_usage_spinner);
            this.dataUsageSpinner.setAdapter(dataAdapter);
            this.dataUsageSpinner.setSelection(ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.AV_DATA_USAGE));
            // The listener is attached after setSelection, and onItemSelected only writes when the
            // new value differs from the stored one, so showing the stored value causes no write.
            dataUsageSpinner.setOnItemSelectedListener(this);
        } else {
            findViewById(R.id.settings_data_usage_section).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with removeListener in onPause so onValue only runs while the screen is resumed.
        ApplicationSettings.loadCache().addListener(this);

        this.refreshSwitches();
    }

    @Override
    public void onPause() {
        ApplicationSettings.loadCache().removeListener((ValueCallback) this);
        // Drops every pending handler message, so work posted but not yet handled before pausing
        // never runs.
        this.handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(this.updateResultKey, this.updateResult);
        outState.putBoolean(this.relaunchEditorKey, this.relaunchEditor);
    }

    /**
     * Returns the tag of the dialog shown for a dialog ID, or null for an unknown ID.
     */
    @Override
    protected final String createDialog(String dialogID) {
        String result = null;

        if ("settings.license_key_editor".equals(dialogID)) {
            result =
                    AppDialog.showLicenseKeyDialog(
                            "settings.license_key_editor", this, this);
        } else if ("settings.update_error_dialog".equals(dialogID)) {
            result =
                    UiHelper.showErrorMessage(
                            this.updateResult, this, this, "settings.update_error_dialog");
        }
        return result;
    }

    @Override
    public final void onDialogResult(int resultCode, String dialogID) {
        super.onDialogResult(resultCode, dialogID);
        // Result code 2 from the key editor posts the entered key to message 8 in a Bundle.
        if (("settings.license_key_editor".equals(dialogID))
                && (resultCode == 2)) {
            String licenseKey = AppDialog.getLicenseKey();
            Bundle data = new Bundle();
            data.putString(this.licenseKeyBundleKey, licenseKey);
            Message msg = this.handler.obtainMessage(8);
            msg.setData(data);
            this.handler.sendMessage(msg);
        } else if ("settings.update_error_dialog".equals(dialogID)) {
            this.updateResult = 142;
            if (this.relaunchEditor) {
                this.relaunchEditor = false;
                this.handler.sendEmptyMessage(7);
            }
        }
    }

    /**
     * Handles spinner picks: a change to Wi-Fi only waits for confirmation, while any other change
     * is stored at once.
     */
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
        if (arg0.getId() == R.id.settings_data_usage_spinner) {
            int newUseType = ((SpinnerWrapper) arg0.getItemAtPosition(position)).val.intValue();
            int oldUseType = ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.AV_DATA_USAGE);
            if (newUseType != oldUseType) {
                // Wi-Fi only has to be confirmed first
                if (newUseType == 1) {
                    SettingsWifiOnlyDialog dialog = new SettingsWifiOnlyDialog();
                    // While the dialog is open the spinner keeps the new choice; the dialog result
                    // writes or reverts it.
                    dialog.showing = true;
                    dialog.show(this.getSupportFragmentManager(), "settings.wifi_only");
                } else {
                    // Writes the value as Gson JSON of an int under AV_DATA_USAGE, the same form
                    // getInt reads back.
                    SecureStore store = this.settings;
                    store.putRaw(
                            ApplicationSettings.Key.AV_DATA_USAGE,
                            store.gson.toJson(Integer.valueOf(newUseType), int.class));
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {}

    /**
     * Results from fragment dialogs: the Wi-Fi-only confirmation and the security code dialog
     * shown before uninstall.
     */
    @Override
    public final void onDialogResult(String dialogTag, int resultCode, Bundle results) {
        if ("settings.wifi_only".equals(dialogTag)) {
            // Only -1 stores Wi-Fi only; in every case the spinner is then reset to the stored
            // value, so a cancel reverts the visible choice.
            if (resultCode == -1) {
                SecureStore store = this.settings;
                store.putRaw(
                        ApplicationSettings.Key.AV_DATA_USAGE,
                        store.gson.toJson(Integer.valueOf(1), int.class));
            }
            this.dataUsageSpinner.setSelection(ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.AV_DATA_USAGE));
        } else if ("kjhrf9yf".equals(dialogTag)) {
            // -1 with results leads to uninstall (4) if the code was correct, otherwise to the
            // invalid-code toast (6); -3 opens the forgotten-code screen (5).
            if (resultCode == -1) {
                if (results != null) {
                    boolean isCodeCorrect =
                            results.getBoolean(
                                    "enter_security_code_dlg_is_code_correct");
                    if (isCodeCorrect) {
                        this.handler.sendEmptyMessage(4);
                    } else {
                        this.handler.sendEmptyMessage(6);
                    }
                }
            } else if (resultCode == -3) {
                this.handler.sendEmptyMessage(5);
            }
        }
    }

    /**
     * Each notification item stores the inverse of its current checked state; the switches are
     * redrawn later by refreshSwitches.
     */
    @Override
    public void onClick(View v) {
        // Changing TRACKING_ALLOWED fires onValue, which posts message 1 to redraw the switch.
        if (v.getId() == R.id.settings_enabled_sws_spec_notif_tracking) {
            SecureStore store = ApplicationSettings.loadCache();
            store.putRaw(
                    ApplicationSettings.Key.TRACKING_ALLOWED,
                    store.gson.toJson(Boolean.valueOf(!trackingItem.isChecked()), boolean.class));
        } else if (v.getId() == R.id.settings_enabled_sws_spec_notif_show_safe_app) {
            FsmsNotification.SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION.setEnabled(
                    !installedAppSafeItem.isChecked());
        } else if (v.getId() == R.id.settings_enabled_sws_spec_notif_show_wifi_warning) {
            FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.setEnabled(
                    !this.wifiWarnItem.isChecked());
        } else if (v.getId() == R.id.settings_enabled_sws_spec_notif_show_trusted_banking) {
            FsmsNotification.SHOW_TRUSTED_BANKING_SITE_NOTIFICATION.setEnabled(!trustedBankingItem.isChecked());
        } else if (v.getId() == R.id.settings_enabled_sws_spec_notif_show_browser_enforcement) {
            FsmsNotification.SHOW_BROWSER_ENFORCEMENT_NOTIFICATION.setEnabled(!browserEnforcementItem.isChecked());
        } else if (v.getId() == R.id.settings_enabled_sws_spec_notif_show_in_app_push) {
            FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.setEnabled(!inAppPushItem.isChecked());
        } else if (v.getId() == R.id.settings_licence_status_section) {
            this.startActivity(new Intent(this, AccountDetailsActivity.class));
        } else if (v.getId() == R.id.settings_uninstall_section) {
            this.handler.sendEmptyMessage(3);
        } else if (v.getId() == R.id.settings_account_enter_new_code_section) {
            Message msg = this.handler.obtainMessage(7);
            msg.arg1 = 1;
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Turning the master switch on or off also posts message 1, so the individual switches and the
     * container visibility follow at once.
     */
    @Override
    public final void onItemCheckedChanged(FsmsSimpleSwitchItem item, boolean isChecked) {
        if (item.getId() == R.id.settings_enabled_sws_notif_switch) {
            FsmsNotification.SHOW_APP_NOTIFICATIONS.setEnabled(isChecked);
            this.handler.sendEmptyMessage(1);
        }
    }

    /**
     * Runs every message code posted by this activity; returns false only for unknown codes.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        Bundle data = null;

        switch (msg.what) {
            case 1:
                this.refreshSwitches();
                break;

            // Code 7 shows the licence-key editor, first clearing any previous key when arg1 is 1.
            case 7:
                if ((msg.arg1 == 1))
                    AppDialog.clearLicenseKey();
                this.showDialog("settings.license_key_editor");
                break;

            // Code 8 normalizes the entered key and starts UpdateHelperActivity with request code
            // 127; its result comes back in onActivityResult.
            case 8:
                data = msg.getData();
                String licenseCode =
                        UiHelper.normalizeActivationCode(data.getString("settings.licenseKey"));

                Intent intent = new Intent(this, UpdateHelperActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra(
                        "updatehelper.starting_dialog_code",
                        1);
                intent.putExtra("updatehelper.subscription_key", licenseCode);
                intent.putExtra(
                        "updatehelper.activation_type",
                        12);
                intent.putExtra("updatehelper.subscription_force_fullscreen", false);
                this.startActivityForResult(intent, 127);
                break;

            case 6:
                Toast.makeText(this, "An invalid security code", Toast.LENGTH_SHORT).show();
                break;

            case 5:
                this.startActivity(new Intent(this, ForgotSecurityCodeActivity.class));
                break;

            // Code 3 asks for the security code when parental control is on, otherwise goes
            // straight to the uninstall in code 4.
            case 3:
                if (ProtectionFeature.PARENTAL_CONTROL.isEnabled(this)) {
                    EnterSecurityCodeDialog dialog = new EnterSecurityCodeDialog();
                    dialog.showing = true;
                    dialog.show(
                            this.getSupportFragmentManager(),
                            "kjhrf9yf");
                } else {
                    this.handler.sendEmptyMessage(4);
                }
                break;
            // Code 4 records tracking event 23, marks the uninstall as pending, stops any running
            // scan, then sends the verification broadcast.
            case 4:
                TrackingHelper.getInstance().track(23);

                PackageUtility.markUninstallPending();
                AntiVirusController antiVirusController =
                        ProtectionManager.getInstance().antiVirusController;
                if (antiVirusController != null) antiVirusController.stopScan();

                Intent uninstallBr =
                        new Intent(
                                "telteno.CustomBroadcastIntent.password_verification_success");
                uninstallBr.putExtra(
                        "com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", false);
                // The ordered broadcast's final receiver runs after all other receivers, and it
                // starts the package uninstall only when the action still matches.
                MobileSecurityApplication.getAppContext()
                        .sendOrderedBroadcast(
                                uninstallBr,
                                null,
                                new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        String action = intent.getAction();
                                        if ("telteno.CustomBroadcastIntent.password_verification_success"
                                                .equals(action)) {
                                            PackageUtility.uninstallOwnPackage(context);
                                        }
                                    }
                                },
                                null,
                                Activity.RESULT_OK,
                                null,
                                null);
                break;

            // Code 9 handles the activation result: -1 and 1 show a toast, 0 and 10 to 13 do
            // nothing, and any other code shows the error dialog.
            case 9:
                int requestCode = msg.arg1;
                int activationResult = msg.arg2;

                switch (activationResult) {
                    case -1:
                    case 1:
                        UiHelper.showSubscriptionToast(this, R.string.title_new_code);
                        break;

                    case 0:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        break;

                    default:
                        // Only -19 sets relaunchEditor, so the editor reopens once the error
                        // dialog closes.
                        this.relaunchEditor = activationResult == -19;
                        this.showDialog("settings.update_error_dialog");
                        break;
                }

                // If no dialog ended up open, the stored result is reset at once instead of
                // waiting for the error dialog to be dismissed.
                if (currentDialogTag == null) {
                    updateResult = 142;
                }
                break;

            default:
                return result;
        }
        return true;
    }

    /**
     * Copies every setting into its switch; the container of individual switches is visible only
     * while app notifications are enabled, and the title is set again on each refresh.
     */
    private void refreshSwitches() {
        this.trackingItem.setChecked(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED));
        this.appNotificationsSwitch.setChecked(FsmsNotification.SHOW_APP_NOTIFICATIONS.isEnabled());

        this.installedAppSafeItem.setChecked(
                FsmsNotification.SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION.isEnabled());
        // Skipped while the Wi-Fi item is hidden.
        if (this.wifiWarnItem.isShown())
            this.wifiWarnItem.setChecked(
                    FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.isEnabled());
        this.trustedBankingItem.setChecked(
                FsmsNotification.SHOW_TRUSTED_BANKING_SITE_NOTIFICATION.isEnabled());
        this.browserEnforcementItem.setChecked(FsmsNotification.SHOW_BROWSER_ENFORCEMENT_NOTIFICATION.isEnabled());
        this.inAppPushItem.setChecked(FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.isEnabled());

        appNotificationsContainer.setVisibility(
                FsmsNotification.SHOW_APP_NOTIFICATIONS.isEnabled() ? View.VISIBLE : View.GONE);

        titleText.setText(
                getString(
                        R.string.fp_line_your_device_security_software,
                        "Sample Guard"));
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.stay, R.anim.push_down_out);
    }

    @Override
    public final String getScreenName() {
        return "settings_activity";
    }

    /**
     * Only request 127 is handled: the code is kept for the error dialog and passed to message 9
     * in arg2.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 127) {
            this.updateResult = resultCode;
            Message msg =
                    this.handler.obtainMessage(
                            9, requestCode, resultCode);
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Spinner item pairing a stored data-usage value with its caption; ArrayAdapter shows each
     * item through toString, so the caption is what appears.
     */
    class SpinnerWrapper {
        private SettingsActivity activity = SettingsActivity.this;
        final Integer val;
        private final String caption;

        public SpinnerWrapper(Integer key, String capton) {
            this.val = key;
            this.caption = capton;
        }

        @Override
        public String toString() {
            return this.caption;
        }
    }
}
