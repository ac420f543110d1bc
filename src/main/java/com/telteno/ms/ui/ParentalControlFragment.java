/*
 * Drives the parental control settings screen: it binds the layout's switches and rows, enables or
 * disables them from the feature state, the administrator setting and the time-limit setting, and
 * turns user input into handler messages. Clicks, switch changes and focus go through
 * dispatchAction, which posts the action straight to the handler while SecurityCodeCache reports
 * verified and otherwise passes it to the base class's security check. handleMessage then starts
 * the matching activity, dialog or feature change. Most of these paths set the shared verified
 * flag and copy it into the trusted number fragment's saveToDb, and leaving the screen for good
 * clears both. Results from the setup wizard, time-limit list and device compliance screens come
 * back through onActivityResult, while an app-list loader and a settings listener post view
 * refreshes.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.style.ClickableSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.common.DeviceComplianceChecker;
import com.telteno.ms.R;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.engine.SecurityCodeCache;
import com.telteno.ms.reputation.OrspCommon;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.ui.dialogs.AccessibilityInfoDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.AbstractCollection;
import java.util.List;

import app.core.AppControlSettings;
import app.core.DeviceAdminHelper;
import app.core.ExploitationProtectionController;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.ValueCallback;

public class ParentalControlFragment extends BaseFeatureView implements FsmsSimpleSwitchItem.OnCheckedChangeListener, View.OnClickListener, View.OnFocusChangeListener, LoaderManager.LoaderCallbacks<List<IconCheckBoxListAdapter.AppControlListItem>>, BaseDialog.DialogResultListener {
    /**
     * Codes 194 to 206 are used as msg.what values; handleMessage also accepts what values 2 and 4
     * and passes any other value to the base class.
     */
    private static final int ACTION_ENFORCE_SETTINGS_CHANGE = 203;
    private static final int ACTION_ENFORCE_UI_ENABLEMENT = 194;
    private static final int ACTION_LOCK = 195;
    private static final int ACTION_REFRESH_VIEW = 196;
    private static final int ACTION_SET_TIME_LIMITS = 197;
    private static final int ACTION_SHOW_TIME_LIMITS_WARNING = 198;
    private static final int ACTION_START_ACTIVITY_FOR_RESULT_APPS = 200;
    private static final int ACTION_START_ACTIVITY_FOR_RESULT_CATEGORIES = 199;
    private static final int ACTION_START_CHANGE_SECURITY_CODE = 201;
    private static final int ACTION_START_SECURITY_CHECK = 202;
    private static final int ACTION_START_SETTINGS = 204;
    private static final int ACTION_START_SHOW_ACCESSIBILITY_DIALOG = 205;
    private static final int ACTION_START_VALIDATE_DEVICE_COMPLIANCY = 206;
    private static final String ACCESSIBILITY_DIALOG_TAG = "dialog_he89f,an-safdj";
    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_CODE_DEVICE_COMPLIANCE_CHECK = 191;
    private static final int ACTIVITY_REQUEST_CODE_SET_TIME_LIMITS = 192;
    private static final int ACTIVITY_REQUEST_CODE_ENFORCE_SETTINGS = 193;
    /**
     * Null until the app-list loader first delivers data; updateViewState only checks it for null
     * to decide whether to show the real blocked package count.
     */
    private Integer appCount;
    private WebContentCategoryToUiHelper webCategoryHelper;
    private FsmsNumberedSettingItem appListItem;
    private View appsRow;
    private AppControlSettings settingsStore;
    private FsmsSettingItem accessibilityInfoItem;
    private View dailyLimitRow;
    private View dailyLimitSummaryRow;
    private FsmsNumberedSettingItem webCategoriesRow;
    /**
     * The same instance is added in onResume and removed in onPause, so registration lasts only
     * while the fragment is resumed.
     */
    private final ParentalControlSettingsChangedListener settingsListener = new ParentalControlSettingsChangedListener();
    private TextView parentalControlSummary;
    private FsmsSettingItem webCategoriesItem;
    private View securityRow;

    private View timeLimitsRow;
    private FsmsSimpleSwitchItem timeLimitsSwitch;
    private TextView timeLimitsSummary;
    private View timeLimitsClickRow; // the whole area which responds to clicks
    private View timeLimitsGroup;

    private FsmsSimpleSwitchItem parentalControlSwitch;

    private EditText securityCodeField;
    /**
     * Its saveToDb flag is kept equal to SecurityCodeCache's verified flag by every branch that
     * changes that flag.
     */
    private TrustedNumberFragment trustedNumberFragment;

    @Override
    public final void onLoadFinished(Loader<List<IconCheckBoxListAdapter.AppControlListItem>> loader, List<IconCheckBoxListAdapter.AppControlListItem> data) {
        if (data != null) {
            appCount = data.size();
            // 196 is ACTION_REFRESH_VIEW, so the rows are redrawn once the list size is known; a
            // null result leaves appCount as it was.
            handler.sendEmptyMessage(196);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.parental_control, container, false);
        UiHelper.readTag(result);
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        parentalControlSwitch = view.findViewById(R.id.pc_switch);
        parentalControlSummary = view.findViewById(R.id.pc_text);

        timeLimitsSwitch = view.findViewById(R.id.set_time_limit_button);
        timeLimitsSummary = view.findViewById(R.id.set_time_limit_text);
        timeLimitsClickRow = view.findViewById(R.id.set_time_limit_button_row);

        appsRow = view.findViewById(R.id.apps_row);

        securityRow = view.findViewById(R.id.pc_code_setting_row);
        webCategoriesRow = view.findViewById(R.id.pc_web_categories_button);
        appListItem = view.findViewById(R.id.pc_apps_list_button);

        timeLimitsGroup = view.findViewById(R.id.pc_time_limits_button);
        webCategoriesItem = view.findViewById(R.id.pc_web_categories_button_disabled);

        dailyLimitRow = view.findViewById(R.id.advanced_setting_daily_limit_button);
        dailyLimitSummaryRow = view.findViewById(R.id.advanced_setting_daily_limit_summary);
        timeLimitsRow = view.findViewById(R.id.advanced_setting_time_limits_button);

        securityCodeField = view.findViewById(R.id.set_pc_code);
        // Gaining focus dispatches ACTION_START_SECURITY_CHECK through onFocusChange.
        securityCodeField.setOnFocusChangeListener(this);

        accessibilityInfoItem = view.findViewById(R.id.pc_field_permission_accessibility);

        // Long click is turned off, and the selection action mode is created only while the code
        // is verified, so the copy and paste menu never appears on an unverified field.
        securityCodeField.setLongClickable(false);
        securityCodeField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode arg0) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode arg0, Menu arg1) {
                return SecurityCodeCache.getInstance().verified;
            }

            @Override
            public boolean onActionItemClicked(ActionMode arg0, MenuItem arg1) {
                return false;
            }
        });

        // Looked up in the child fragment manager, so it must be declared inside this fragment's
        // layout; later lifecycle methods use it without a null check.
        trustedNumberFragment = (TrustedNumberFragment) getChildFragmentManager().findFragmentById(R.id.pc_customnumber_fragment);

        //initialize data
        settingsStore = ProtectionManager.getInstance().getFeatureStore();

        // Loader id 0 with this fragment as callbacks; onCreateLoader supplies the app list loader
        // and onLoadFinished records its size.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Written into the hosting activity's intent, so any code reading that intent sees this
        // editor type while the screen is shown.
        getActivity().getIntent().putExtra("extra_editor_type", 501);

        // Starts the child fragment saving only if the code was already verified before this
        // screen appeared.
        trustedNumberFragment.saveToDb = SecurityCodeCache.getInstance().verified;

        // Must exist before updateViewState runs, because countBlockableApps reads its category
        // items; onResume, which calls updateViewState, comes after onActivityCreated.
        webCategoryHelper = new WebContentCategoryToUiHelper(getActivity());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final String getTrackableName() {
        return "parentalcontrol";
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is removed once read, so the forced settings change runs only on the first
        // resume after the intent sets it.
        if (getActivity().getIntent().getBooleanExtra("extra_09gdnb276  ,sj", false)) {
            getActivity().getIntent().removeExtra("extra_09gdnb276  ,sj");
            // arg1 of 1 makes ACTION_ENFORCE_SETTINGS_CHANGE enable the feature without the
            // wizard, and arg2 of 1 schedules the device compliance check 100 ms later.
            Message message = handler.obtainMessage(ACTION_ENFORCE_SETTINGS_CHANGE, 1, 1);
            handler.sendMessage(message);
        } else {
            updateViewState();
        }

        // Listeners are attached only after the initial state has been applied.
        parentalControlSwitch.setOnCheckedChangedListener(this);
        timeLimitsSwitch.setOnCheckedChangedListener(this);
        timeLimitsClickRow.setOnClickListener(this);
        webCategoriesRow.setOnClickListener(this);
        appListItem.setOnClickListener(this);
        webCategoriesItem.setOnClickListener(this);
        accessibilityInfoItem.setOnClickListener(this);

        ExploitationProtectionController.getInstance();
        // The listener posts ACTION_REFRESH_VIEW whenever the administrator setting changes.
        ExploitationProtectionController.getParentalSettings().addListener(settingsListener);
    }

    @Override
    public void onPause() {
        // A plain pause keeps the verified state; only removal of the fragment or a finishing
        // activity drops it.
        if (isRemoving() || getActivity().isFinishing()) {
            securityCodeField.clearFocus();
            SecurityCodeCache.getInstance().verified = false;
            trustedNumberFragment.saveToDb = false;
        }

        ExploitationProtectionController.getInstance();
        ExploitationProtectionController.getParentalSettings().removeListener(settingsListener);

        parentalControlSwitch.setOnCheckedChangedListener(null);
        super.onPause();
    }

    private void updateViewState() {
        FragmentActivity context = getActivity();

        if (context != null) {
            boolean enabled = ProtectionFeature.PARENTAL_CONTROL.isEnabled(context);
            // The feature counts as usable only when it is switched on and the administrator
            // setting also allows it; most rows below follow this value.
            boolean isFeatureEnabled = enabled && ParentalControlSettings.getInstance().getBoolean(ParentalControlSettings.Key.PARENTAL_CONTROL_ENABLED);

            parentalControlSwitch.setChecked(enabled);
            parentalControlSwitch.setActivated(enabled);

            boolean hasConsent = settingsStore.isTimeLimitsEnabled();
            timeLimitsSwitch.setChecked(hasConsent);
            timeLimitsSwitch.setEnabled(isFeatureEnabled);
            timeLimitsSummary.setEnabled(isFeatureEnabled);
            // The time-limit row is clickable only when the feature is usable and time limits are
            // already on.
            timeLimitsClickRow.setEnabled(isFeatureEnabled && hasConsent);

            appsRow.setEnabled(isFeatureEnabled);

            securityRow.setEnabled(isFeatureEnabled);
            webCategoriesRow.setEnabled(isFeatureEnabled);
            appListItem.setEnabled(isFeatureEnabled);
            // Shows the number of blocked category codes that belong to none of the helper's
            // listed categories.
            webCategoriesRow.setItemNumber(countBlockableApps());
            // Until the app list has loaded once, the blocked package count is shown as 0.
            if (appCount != null) {
                AbstractCollection<String> blockedApps = settingsStore.getBlockedPackages();
                appListItem.setItemNumber(blockedApps.size());
            } else {
                appListItem.setItemNumber(0);
            }

            timeLimitsGroup.setEnabled(isFeatureEnabled);
            webCategoriesItem.setEnabled(isFeatureEnabled);

            dailyLimitRow.setEnabled(isFeatureEnabled);
            dailyLimitSummaryRow.setEnabled(isFeatureEnabled);
            timeLimitsRow.setEnabled(isFeatureEnabled);

            securityCodeField.setEnabled(isFeatureEnabled);
            accessibilityInfoItem.setEnabled(isFeatureEnabled);

            // The accessibility hint is visible only while the feature is on and the user has
            // never enabled accessibility; this method only ever hides it and never shows it
            // again.
            boolean accessibilityInfoVisible = enabled;

            if (accessibilityInfoVisible) {
                FsAccessibility.isAvailable();
                accessibilityInfoVisible = !ApplicationSettings.loadCache()
                        .getBoolean(ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE);
            }

            if (!accessibilityInfoVisible) {
                accessibilityInfoItem.setVisibility(View.GONE);

                // The divider lives in the fragment's root view, which may already be gone, so it
                // is only hidden when getView returns a view.
                if (getView() != null) {
                    getView().findViewById(R.id.pc_field_permission_accessibility_divider)
                            .setVisibility(View.GONE);
                }
            }

            FeatureViewTitleTextSizeSetter.applyFeatureTextSize(parentalControlSwitch.titleView);

            makeLinksClickable(parentalControlSummary);
        }
    }

    /**
     * Takes the blocked category codes from the settings, removes each code found in any of
     * webCategoryHelper's category items, and returns what is left; with blocked codes A, B and C
     * and only A listed, the result is 2.
     */
    private int countBlockableApps() {
        AbstractCollection<String> blockableApps = ParentalControlSettings.getInstance().getBlockedCategories();

        for (IconCheckBoxListAdapter.WebCategoryListItem category : webCategoryHelper.categoryItems) {
            for (OrspCommon.OrspCategory orspCategory : category.categories) {
                blockableApps.remove(orspCategory.code);
            }
        }

        return blockableApps.size();
    }

    @Override
    protected final String getKeyPrefix() {
        return "ParentalControlFragment";
    }

    @Override
    public final void onItemCheckedChanged(FsmsSimpleSwitchItem item, boolean isChecked) {
        // Both switches report here; the id decides which one changed.
        if (item.getId() == parentalControlSwitch.getId()) {
            final boolean currentState = ProtectionFeature.PARENTAL_CONTROL.isEnabled(getActivity());

            // Acting only when the switch differs from the stored state means updateViewState's
            // own setChecked calls, which match that state, post nothing.
            if (currentState != isChecked) {
                // Posted directly rather than through dispatchAction, so no security check happens
                // at this point; the message branches decide what follows.
                handler.sendEmptyMessage(ACTION_ENFORCE_UI_ENABLEMENT);
            }

        } else {
            if (item.getId() == timeLimitsSwitch.getId()) {
                // A change that matches the stored setting is ignored; a real change goes through
                // dispatchAction and so may require the security code first.
                if (settingsStore.isTimeLimitsEnabled() != isChecked) {
                    dispatchAction(ACTION_SHOW_TIME_LIMITS_WARNING);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The wizard result counts only when a password exists afterwards; without one this
        // request code matches neither branch below and nothing happens.
        if (requestCode == ACTIVITY_REQUEST_CODE_ENFORCE_SETTINGS && FSMSPasswordUtility.hasPassword()) {
            SecurityCodeCache.getInstance().verified = true;
            trustedNumberFragment.saveToDb = true;

            if (resultCode != Activity.RESULT_CANCELED) {
                // RESULT_OK turns the feature on, and any other result that is not RESULT_CANCELED
                // turns it off.
                ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.PARENTAL_CONTROL.ordinal(), resultCode == Activity.RESULT_OK);

                handler.sendEmptyMessage(ACTION_START_VALIDATE_DEVICE_COMPLIANCY);
            }
        } else {
            if (requestCode == ACTIVITY_REQUEST_CODE_SET_TIME_LIMITS) {
                if (resultCode == Activity.RESULT_OK) {
                    // Confirming the time-limit list records that the first-time setup has been
                    // done, so later switch-ons skip the list.
                    getActivity().getSharedPreferences("fsms_shared.prefs", 0).edit().putBoolean("pref_time_limit_once", true).apply();
                    settingsStore.setTimeLimitsEnabled(true);
                    handler.sendEmptyMessage(ACTION_REFRESH_VIEW);
                } else {
                    boolean hasSeenWarning = getActivity().getSharedPreferences("fsms_shared.prefs", 0).getBoolean("pref_time_limit_once", false);

                    // If setup was never completed, backing out turns the switch back off so it
                    // matches the disabled setting.
                    if (!hasSeenWarning) {
                        timeLimitsSwitch.setChecked(false);
                    }
                }
            } else {
                // Returning from the compliance screen leaves the code verified.
                if (requestCode == ACTIVITY_REQUEST_CODE_DEVICE_COMPLIANCE_CHECK) {
                    SecurityCodeCache.getInstance().verified = true;
                    trustedNumberFragment.saveToDb = true;
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        (new Object[1])[0] = String.valueOf(msg);

        // Three cases: the administrator setting is off, the switch was turned on, or it was
        // turned off while the feature is still enabled.
        if (msg.what == ACTION_ENFORCE_UI_ENABLEMENT) {
            if (!ParentalControlSettings.getInstance().getBoolean(ParentalControlSettings.Key.PARENTAL_CONTROL_ENABLED)) {
                securityCodeField.clearFocus();
                SecurityCodeCache.getInstance().verified = false;
                trustedNumberFragment.saveToDb = false;
                Toast.makeText(getActivity(), "This setting is turned off by your system administrator.", Toast.LENGTH_SHORT).show();
                // The switch is reset to the real feature state, undoing the user's change.
                parentalControlSwitch.setChecked(ProtectionFeature.PARENTAL_CONTROL.isEnabled(getActivity()));
            } else if (parentalControlSwitch.isChecked()) {
                // With both a password and active device administration the change is applied
                // after a security check; otherwise the setup wizard collects what is missing.
                boolean canBypassSecurity = FSMSPasswordUtility.hasPassword()
                        && DeviceAdminHelper.getInstance().isAdminEnabled();

                if (canBypassSecurity) {
                    dispatchAction(ACTION_ENFORCE_SETTINGS_CHANGE);
                } else {
                    Intent intent = new Intent(getActivity(), AntiTheftSettingUpActivity.class);
                    intent.putExtra("wizard.extra_type", 1);

                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE_ENFORCE_SETTINGS);
                }
            } else if (ParentalControlSettings.getInstance().isParentalControlEnabled()) {
                // Turning the switch off passes through dispatchAction, so an unverified user must
                // enter the code before the feature is disabled.
                dispatchAction(ACTION_LOCK);
            }
        } else if (msg.what == ACTION_LOCK) {
            SecurityCodeCache.getInstance().verified = true;
            trustedNumberFragment.saveToDb = true;
            ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.PARENTAL_CONTROL.ordinal(), false);
        } else if (msg.what == ACTION_ENFORCE_SETTINGS_CHANGE) {
            SecurityCodeCache.getInstance().verified = true;
            trustedNumberFragment.saveToDb = true;

            final FragmentActivity context = getActivity();
            final String primaryEmail = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.EMAIL_ADDRESS);
            final boolean primaryEmailGoogle;

            if ((primaryEmail != null) && (primaryEmail.length() > 0)) {
                // primaryEmailGoogle is true when an email is stored and
                // TrustedNumberFragment.hasMatchingAccount finds no account for it; with no stored
                // email it stays false.
                primaryEmailGoogle = !TrustedNumberFragment.hasMatchingAccount(context, primaryEmail);
            } else {
                primaryEmailGoogle = false;
            }

            FsAccessibility.isAvailable();
            final boolean accessibilityEnabled = FsAccessibility.isServiceEnabled(context);

            final boolean refreshSettingsPostInstall = msg.arg1 == 1;

            // The wizard is skipped when this is the post-install refresh from onResume, or when
            // the email condition above and the accessibility service both hold.
            if (refreshSettingsPostInstall || (primaryEmailGoogle && accessibilityEnabled)) {
                SecurityCodeCache.getInstance().verified = true;
                trustedNumberFragment.saveToDb = true;

                ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.PARENTAL_CONTROL.ordinal(), true);

                // Only onResume sets arg2 to 1; messages posted by dispatchAction never schedule
                // this check.
                if (msg.arg2 == 1) {
                    // Check device compliance shortly after enabling.
                    handler.sendEmptyMessageDelayed(ACTION_START_VALIDATE_DEVICE_COMPLIANCY, 100);
                }
            } else {
                Intent intent = new Intent(getActivity(), AntiTheftSettingUpActivity.class);
                intent.putExtra("wizard.extra_type", 1);

                startActivityForResult(intent, ACTIVITY_REQUEST_CODE_ENFORCE_SETTINGS);
            }
        } else if (msg.what == 2) {
            securityCodeField.clearFocus();
            SecurityCodeCache.getInstance().verified = false;
            trustedNumberFragment.saveToDb = false;
            updateViewState();
            Toast.makeText(getActivity(), "An invalid security code", Toast.LENGTH_LONG).show();
        } else if (msg.what == 4) {
            securityCodeField.clearFocus();
            SecurityCodeCache.getInstance().verified = false;
            trustedNumberFragment.saveToDb = false;
            updateViewState();
        } else if (msg.what == ACTION_REFRESH_VIEW) {
            updateViewState();
        } else if (msg.what == ACTION_SET_TIME_LIMITS) {
            SecurityCodeCache.getInstance().verified = true;
            trustedNumberFragment.saveToDb = true;

            Intent intent = new Intent(getActivity(), ParentalControlApplicationListActivity.class);
            intent.putExtra("extra_is_set_time_limits_mode", true);
            startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SET_TIME_LIMITS);
        } else if (msg.what == ACTION_SHOW_TIME_LIMITS_WARNING) {
            SecurityCodeCache.getInstance().verified = true;
            trustedNumberFragment.saveToDb = true;

            SharedPreferences prefs = getActivity().getSharedPreferences("fsms_shared.prefs", 0);
            boolean hasSeenWarning = prefs.getBoolean("pref_time_limit_once", false);

            // Switching off always disables time limits; switching on opens the setup screen only the
            // first time.
            if (!timeLimitsSwitch.isChecked()) {
                settingsStore.setTimeLimitsEnabled(false);
                updateViewState();
            } else {
                if (hasSeenWarning) {
                    settingsStore.setTimeLimitsEnabled(true);
                    updateViewState();
                } else {
                    handler.sendEmptyMessage(ACTION_SET_TIME_LIMITS);
                }
            }
        } else if (msg.what == ACTION_START_ACTIVITY_FOR_RESULT_CATEGORIES) {
            SecurityCodeCache.getInstance().verified = true;
            trustedNumberFragment.saveToDb = true;

            Intent intent = new Intent(getActivity(), ParentalControlWebCategoriesActivity.class);
            startActivity(intent);
        } else if (msg.what == ACTION_START_ACTIVITY_FOR_RESULT_APPS) {
            SecurityCodeCache.getInstance().verified = true;
            trustedNumberFragment.saveToDb = true;

            Intent intent = new Intent(getActivity(), ParentalControlApplicationListActivity.class);
            intent.putExtra("extra_is_set_time_limits_mode", false);
            startActivity(intent);
        } else if (msg.what == ACTION_START_CHANGE_SECURITY_CODE) {
            SecurityCodeCache.getInstance().verified = true;
            trustedNumberFragment.saveToDb = true;

            Intent changeSecurityCodeIntent = new Intent(getActivity(), SecurityCodeChangeActivity.class);
            changeSecurityCodeIntent.putExtra("CALLING_ACTIVITY", ProtectionFeature.PARENTAL_CONTROL.name());
            startActivity(changeSecurityCodeIntent);
        } else if (msg.what == ACTION_START_SECURITY_CHECK) {
            SecurityCodeCache.getInstance().verified = true;
            trustedNumberFragment.saveToDb = true;
        } else if (msg.what == ACTION_START_SETTINGS) {
            Intent starter = new Intent(getActivity(), MainActivity.class);
            starter.putExtra("intent_show_pc", true);
            FsAccessibility.launchSettingsAndRemember(getActivity(), starter);
        } else if (msg.what == ACTION_START_SHOW_ACCESSIBILITY_DIALOG) {

            SecurityCodeCache.getInstance().verified = true;
            trustedNumberFragment.saveToDb = true;

            AccessibilityInfoDialog fragment = new AccessibilityInfoDialog();
            // Marked as showing before show, and onDialogResult finds this dialog's result by its
            // tag.
            fragment.showing = true;
            fragment.show(getFragmentManager(), ACCESSIBILITY_DIALOG_TAG);
        } else if (msg.what == ACTION_START_VALIDATE_DEVICE_COMPLIANCY) {
            DeviceComplianceChecker checker = new DeviceComplianceChecker(getActivity());
            // The compliance screen opens only when the checker does not report the Android
            // version as unsupported; otherwise nothing happens.
            final boolean androidVersionTested = !checker.versionUnsupported;

            if (androidVersionTested) {
                Intent intent = new Intent(getActivity(), DeviceComplianceActivity.class);
                intent.putExtra("09f7u fgk", checker);
                startActivityForResult(intent, ACTIVITY_REQUEST_CODE_DEVICE_COMPLIANCE_CHECK);
            }
        } else {
            // Unknown codes go to the base class, whose return value is passed through; every
            // branch above returns true.
            return super.handleMessage(msg);
        }

        return true;
    }

    /**
     * Each row maps to one action, all sent through dispatchAction; the webCategoriesItem row
     * opens the security code change screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == timeLimitsClickRow.getId()) {
            dispatchAction(ACTION_SET_TIME_LIMITS);
        } else if (v.getId() == webCategoriesRow.getId()) {
            dispatchAction(ACTION_START_ACTIVITY_FOR_RESULT_CATEGORIES);
        } else if (v.getId() == appListItem.getId()) {
            dispatchAction(ACTION_START_ACTIVITY_FOR_RESULT_APPS);
        } else if (v.getId() == webCategoriesItem.getId()) {
            dispatchAction(ACTION_START_CHANGE_SECURITY_CODE);
        } else if (v.getId() == accessibilityInfoItem.getId()) {
            dispatchAction(ACTION_START_SHOW_ACCESSIBILITY_DIALOG);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == securityCodeField.getId()) {
            if (hasFocus) {
                dispatchAction(ACTION_START_SECURITY_CHECK);
            }
        }
    }

    /**
     * Posts the action to the handler when the code is verified; otherwise
     * ACTION_ENFORCE_SETTINGS_CHANGE goes to requestSecurityCheck and any other action to
     * enforceSettingChange in the base class.
     */
    private void dispatchAction(int action) {
        boolean verified = SecurityCodeCache.getInstance().verified;

        // Focus is kept only for a security check while already verified; every other case clears
        // it, so an unverified field cannot keep focus.
        if (action != ACTION_START_SECURITY_CHECK || !verified) {
            securityCodeField.clearFocus();
        }

        if (verified) {
            handler.sendEmptyMessage(action);
        } else {
            if (action == ACTION_ENFORCE_SETTINGS_CHANGE) {
                super.requestSecurityCheck(ACTION_ENFORCE_SETTINGS_CHANGE, true, null);
            } else {
                super.enforceSettingChange(action);
            }
        }
    }

    @Override
    protected final ClickableSpan getClickableSpan() {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The span set on the summary text by makeLinksClickable opens the quick tips
                // screen.
                UiHelper.openQuickTips(getActivity(), 4, null);
            }
        };
    }

    @Override
    public final Loader<List<IconCheckBoxListAdapter.AppControlListItem>> onCreateLoader(int id, Bundle args) {
        return new ApplicationListAsyncTaskLoader(getActivity());
    }

    @Override
    public final void onLoaderReset(Loader<List<IconCheckBoxListAdapter.AppControlListItem>> loader) {
    }

    /**
     * Callback registered on the parental settings; it posts a refresh through the fragment's
     * handler instead of changing views inside the callback.
     */
    private class ParentalControlSettingsChangedListener implements ValueCallback {
        private ParentalControlFragment fragment;

        private ParentalControlSettingsChangedListener() {
            fragment = ParentalControlFragment.this;
        }

        @Override
        public final void onValue(final Object key) {
            // Every key is cast to ParentalControlSettings.Key, so only keys of that type may be
            // delivered; just PARENTAL_CONTROL_ENABLED triggers a refresh.
            ParentalControlSettings.Key settingKey = (ParentalControlSettings.Key) key;

            if (settingKey == ParentalControlSettings.Key.PARENTAL_CONTROL_ENABLED) {
                fragment.handler.sendEmptyMessage(ACTION_REFRESH_VIEW);
            }
        }
    }

    @Override
    public final void onDialogResult(final String tag, final int which, final Bundle extras) {
        if (ACCESSIBILITY_DIALOG_TAG.equals(tag)) {
            // -1 equals DialogInterface.BUTTON_POSITIVE, so only the positive button opens
            // settings; other buttons do nothing.
            if (-1 == which) {
                handler.sendEmptyMessage(ACTION_START_SETTINGS);
            }
        } else {
            super.onDialogResult(tag, which, extras);
        }
    }
}
