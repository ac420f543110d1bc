/*
 * Shows the Finder feature screen and turns its three remote commands (locate, alarm, and lock
 * with wipe) on or off in the AntiTheftController settings. refreshState rebuilds the screen from
 * those settings. A signed-in child profile gets a reduced view; otherwise each switch is enabled
 * by Finder's state and checked only when its command is both enabled and allowed. A switch change
 * posts a MSG_VALIDATE_* message, whose handling either enables the command, asks for a security
 * check before disabling it, or sends the user to a dialog or system screen; those answers come
 * back through onDialogResult and onActivityResult and end in a refresh. Between onResume and
 * onPause the fragment listens to settings changes, and schedules UpdateAlarmScheduler after the
 * enabled commands change.
 */
package com.telteno.ms.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.SecurityCodeCache;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EnableDeviceAdministratorDialog;
import com.telteno.ms.ui.dialogs.EnableLocationServicesDialog;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import app.core.AntiTheftController;
import app.core.AppEnvironment;
import app.core.DeviceAdminHelper;
import app.core.FeatureSettings;
import app.core.ProtectionFeature;
import app.core.ValueCallback;
import app.core.UpdateAlarmScheduler;

import java.util.AbstractCollection;
import java.util.EnumSet;

public class FinderFragment extends BaseFeatureView implements FsmsSimpleSwitchItem.OnCheckedChangeListener,
                                                               BaseDialog.DialogResultListener,
                                                               ValueCallback,
                                                               View.OnClickListener
{
    /**
     * Request codes for the screens started for a result; onActivityResult treats
     * REQUEST_CODE_DEVICE_ADMIN and REQUEST_CODE_SAFE_LOGIN alike, and both end in an attempt to
     * enable lock and wipe.
     */
    private static final int REQUEST_CODE_ENABLE_LOCATION = 2;
    private static final int REQUEST_CODE_DEVICE_ADMIN = 3;
    private static final int REQUEST_CODE_SAFE_LOGIN = 4;

    /**
     * Fragment tags that onDialogResult matches to tell which dialog answered; any other tag goes
     * to the base class.
     */
    private static final String DIALOG_TAG_ENABLE_LOCATION = "enable.location.services";
    private static final String DIALOG_TAG_DEVICE_ADMIN = "enable.device.administrator";

    /**
     * Handler message codes, where 70 to 77 stay clear of the codes 2 and 4 that handleMessage
     * also handles. The MSG_VALIDATE_* codes come from switch changes, and the MSG_DO_DISABLE_*
     * codes are the actions handed to the security check.
     */
    private static final int MSG_VALIDATE_LOCATE = 70;
    private static final int MSG_VALIDATE_ALARM = 71;
    private static final int MSG_VALIDATE_LOCKWIPE = 72;
    private static final int MSG_REFRESH_STATE = 73;
    private static final int MSG_DO_DISABLE_LOCATE = 74;
    private static final int MSG_DO_DISABLE_ALARM = 75;
    private static final int MSG_DO_DISABLE_LOCKWIPE = 76;
    private static final int MSG_SETTINGS_CHANGED = 77;

    /**
     * 15 * 1000 = 15000 ms, the wait before UpdateAlarmScheduler runs after the user changes the
     * enabled commands.
     */
    private static final int DELAY_AFTER_SETTINGS_CHANGED = 15*1000;

    private TextView titleText;
    private ImageView statusImage;
    private TextView subtitleText;
    private TextView descriptionText;

    private Button safeLoginButton;

    private FsmsSimpleSwitchItem locateSwitch;
    private FsmsSimpleSwitchItem alarmSwitch;
    private FsmsSimpleSwitchItem lockSwitch;
    private FsmsBasicSettingItem basicSettingItem;

    private TextView locateHint;
    private TextView alarmHint;
    private TextView lockHint;
    private TextView wipeHint;


    @Override
    public final void onValue(Object command)
    {
        // Only the USER_ENABLED_COMMANDS flag schedules the alarm; changes to other flags are
        // ignored here.
        if ((FeatureSettings.FeatureFlag) command == FeatureSettings.FeatureFlag.USER_ENABLED_COMMANDS) {
            final long postDelayMs = DELAY_AFTER_SETTINGS_CHANGED;
            UpdateAlarmScheduler.getInstance().scheduleAfter(postDelayMs);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="LIFECYCLE">

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.feature_finder, container, false);
        UiHelper.readTag(v);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        titleText = (TextView) view.findViewById(R.id.feature_title);
        statusImage = (ImageView) view.findViewById(R.id.finder_status_image);
        // Starts with the not-scanned icon; refreshState only toggles its visibility afterwards.
        statusImage.setImageResource(R.drawable.icon_status_not_scanned);
        subtitleText = (TextView) view.findViewById(R.id.finder_subtitle_description);
        descriptionText = (TextView) view.findViewById(R.id.finder_description);
        descriptionText.setText(getStringOrDefault(R.string.MS_DESC_FINDER_SIGN_IN, "Device Security Software"));
        safeLoginButton = (Button) view.findViewById(R.id.btn_safe_login);
        safeLoginButton.setOnClickListener(this);

        locateSwitch = (FsmsSimpleSwitchItem) view.findViewById(R.id.locate_device_item);
        alarmSwitch = (FsmsSimpleSwitchItem) view.findViewById(R.id.alarm_device_item);
        lockSwitch = (FsmsSimpleSwitchItem) view.findViewById(R.id.lock_wipe_device_item);
        basicSettingItem = (FsmsBasicSettingItem) view.findViewById(R.id.finder_basic_setting_item);

        // All three switches share this fragment as listener and are told apart by view id in
        // onItemCheckedChanged.
        locateSwitch.setOnCheckedChangedListener(this);
        alarmSwitch.setOnCheckedChangedListener(this);
        lockSwitch.setOnCheckedChangedListener(this);

        locateHint = (TextView) view.findViewById(R.id.locate_feature_hint);
        alarmHint = (TextView) view.findViewById(R.id.alarm_feature_hint);
        lockHint = (TextView) view.findViewById(R.id.lock_wipe_feature_hint);
        wipeHint = (TextView) view.findViewById(R.id.finder_hint_setting);

        applyDescriptionText();
        titleText.setText("Finder");

        // Hide the activation image
        final ImageView activeImage = (ImageView) view.findViewById(R.id.feature_activation_image);
        activeImage.setVisibility(View.GONE);
    }
    //</editor-fold>

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshing before listening makes the screen reflect settings changed while paused;
        // onPause removes the listener again, so registration stays paired with this call.
        refreshState();
        AntiTheftController.getInstance().getSettings().addListener(this);
    }

    @Override
    public void onPause()
    {
        AntiTheftController.getInstance().getSettings().removeListener(this);

        super.onPause();
    }

    /**
     * Update local UI to reflect the child profile or Finder state.
     */
    private void refreshState()
    {
        // Child facade:
        if (ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
                && ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
            // Both cached flags must be true for the child view. It hides every switch, every hint
            // and the sign-in controls, shows the status image, and returns before the Finder
            // state is read.
            subtitleText.setText(getStringOrDefault(R.string.MS_DESC_CHILD_FINDER, "Device Security Software"));

            titleText.setActivated(true);
            statusImage.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.GONE);
            safeLoginButton.setVisibility(View.GONE);
            locateSwitch.setVisibility(Button.GONE);
            locateHint.setVisibility(Button.GONE);
            alarmSwitch.setVisibility(Button.GONE);
            alarmHint.setVisibility(Button.GONE);
            lockSwitch.setVisibility(Button.GONE);
            lockHint.setVisibility(Button.GONE);
            basicSettingItem.setVisibility(Button.GONE);
            wipeHint.setVisibility(Button.GONE);

            FeatureViewTitleTextSizeSetter.applyFeatureTextSize(titleText);
            applyDescriptionText();
            titleText.setTextColor(Color.BLACK);
            return;
        }

        // Standalone functionality:
        final boolean finderActivated = ProtectionFeature.FINDER.isEnabled(getActivity());
        subtitleText.setText(getStringOrDefault(R.string.MS_DESC_FINDER, "Device Security Software"));
        titleText.setActivated(finderActivated);
        statusImage.setVisibility(View.GONE);

        // The description and sign-in button are only hidden here, when Finder is active; when it
        // is not, their visibility is left as it was.
        if (finderActivated) {
            descriptionText.setVisibility(View.GONE);
            safeLoginButton.setVisibility(View.GONE);
        }

        // With Finder inactive, every switch and hint and the basic setting item are disabled, but
        // their checked states are still set below from the settings.
        locateSwitch.setEnabled(finderActivated);
        locateHint.setEnabled(finderActivated);

        alarmSwitch.setEnabled(finderActivated);
        alarmHint.setEnabled(finderActivated);

        lockSwitch.setEnabled(finderActivated);
        lockHint.setEnabled(finderActivated);

        basicSettingItem.setEnabled(finderActivated);
        wipeHint.setEnabled(finderActivated);

        AntiTheftController atc = AntiTheftController.getInstance();
        AbstractCollection<FeatureSettings.CommandType> enabledCommands = atc.getSettings().getEnabledCommands();

        // A switch shows checked only when its command is both in the enabled set and allowed by
        // the controller. For example, locate enabled in settings while
        // isCommandAllowed(COMMAND_LOCATE) is false shows unchecked.
        locateSwitch.setChecked(
            enabledCommands.contains(FeatureSettings.CommandType.COMMAND_LOCATE) &&
            atc.isCommandAllowed(FeatureSettings.CommandType.COMMAND_LOCATE)
        );

        alarmSwitch.setChecked(
            enabledCommands.contains(FeatureSettings.CommandType.COMMAND_ALARM) &&
            atc.isCommandAllowed(FeatureSettings.CommandType.COMMAND_ALARM)
        );

        // The lock switch reads only COMMAND_LOCK, although enabling and disabling it changes
        // COMMAND_LOCK and COMMAND_WIPE together.
        lockSwitch.setChecked(
            enabledCommands.contains(FeatureSettings.CommandType.COMMAND_LOCK) &&
            atc.isCommandAllowed(FeatureSettings.CommandType.COMMAND_LOCK)
        );
        FeatureViewTitleTextSizeSetter.applyFeatureTextSize(titleText);
        makeLinksClickable(subtitleText);
    }

    @Override
    public final String getTrackableName() {
        return "finder";
    }

    @Override
    protected final String getKeyPrefix() {
        return "FinderFragment";
    }

    //<editor-fold defaultstate="collapsed" desc="OnClickListener impl">
    @Override
    public void onClick(View view)
    {
        // Only the safe login button is handled. SafeLoginActivity is started without a request
        // code, so nothing here refreshes when it returns.
        if(view.getId() == safeLoginButton.getId())
            getActivity().startActivity(new Intent(MobileSecurityApplication.getAppContext(), SafeLoginActivity.class));
            return;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="OnCheckedChangeListener impl">
    @Override
    public final void onItemCheckedChanged(FsmsSimpleSwitchItem view, boolean isChecked)
    {
        // Each switch is compared with the state refreshState would show for it, and only a real
        // difference posts a validation message. The work then runs later on the handler rather
        // than inside the switch callback.
        int id = view.getId();

        final AntiTheftController atc = AntiTheftController.getInstance();
        final AbstractCollection<FeatureSettings.CommandType> enabledCommands = atc.getSettings().getEnabledCommands();
        if (id == locateSwitch.getId()) {
            final boolean currentState = enabledCommands.contains(FeatureSettings.CommandType.COMMAND_LOCATE)
                    && atc.isCommandAllowed(FeatureSettings.CommandType.COMMAND_LOCATE);

            if (currentState == isChecked)
                return;

            handler.sendEmptyMessage(MSG_VALIDATE_LOCATE);

        } else if (id == alarmSwitch.getId()) {
            final boolean currentState = enabledCommands.contains(FeatureSettings.CommandType.COMMAND_ALARM)
                    && atc.isCommandAllowed(FeatureSettings.CommandType.COMMAND_ALARM);

            if (currentState == isChecked)
                return;

            handler.sendEmptyMessage(MSG_VALIDATE_ALARM);

        } else if (id == lockSwitch.getId()) {
            final boolean currentState = enabledCommands.contains(FeatureSettings.CommandType.COMMAND_LOCK)
                    && atc.isCommandAllowed(FeatureSettings.CommandType.COMMAND_LOCK);

            if (currentState == isChecked)
                return;

            handler.sendEmptyMessage(MSG_VALIDATE_LOCKWIPE);

        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="BaseFeatureView override">

    @Override
    public boolean handleMessage(Message msg)
    {
        // Returns true for the codes handled here; any other code is passed to the base class and
        // its answer is returned.
        boolean handled = true;
        final int action = msg.what;
        final AntiTheftController atc = AntiTheftController.getInstance();
        switch(msg.what)
        {
            case MSG_VALIDATE_LOCATE:
                // An unchecked switch means the user wants to disable the command, which goes
                // through a security check with MSG_DO_DISABLE_LOCATE as the action. A checked
                // switch enables the command at once if it is allowed; otherwise it asks the user
                // to turn on location services.
                if (!locateSwitch.isChecked()) {
                    requestCommandWithCode(MSG_DO_DISABLE_LOCATE);
                } else if (atc.isCommandAllowed(FeatureSettings.CommandType.COMMAND_LOCATE)) {
                    EnumSet<FeatureSettings.CommandType> types = EnumSet.of(FeatureSettings.CommandType.COMMAND_LOCATE);
                    AntiTheftController.getInstance().getSettings().setCommandsEnabled(types, true);
                } else {
                    EnableLocationServicesDialog d = new EnableLocationServicesDialog();
                    d.showing = true;
                    d.show(getFragmentManager(), DIALOG_TAG_ENABLE_LOCATION);
                }
                break;

            case MSG_VALIDATE_ALARM:
                // A checked switch enables the alarm only when the command is allowed; otherwise
                // no dialog is shown, and the switch keeps its state until the next refresh.
                if (!alarmSwitch.isChecked()) {
                    requestCommandWithCode(MSG_DO_DISABLE_ALARM);
                } else if (atc.isCommandAllowed(FeatureSettings.CommandType.COMMAND_ALARM)) {
                    EnumSet<FeatureSettings.CommandType> types = EnumSet.of(FeatureSettings.CommandType.COMMAND_ALARM);
                    AntiTheftController.getInstance().getSettings().setCommandsEnabled(types, true);
                }
                break;

            case MSG_VALIDATE_LOCKWIPE:
                if (!lockSwitch.isChecked()) {
                    requestCommandWithCode(MSG_DO_DISABLE_LOCKWIPE);
                } else if (atc.isCommandAllowed(FeatureSettings.CommandType.COMMAND_LOCK)) {
                    // Lock and wipe are always enabled as a pair, gated by the COMMAND_LOCK
                    // allowance alone.
                    EnumSet<FeatureSettings.CommandType> types = EnumSet.of(FeatureSettings.CommandType.COMMAND_LOCK, FeatureSettings.CommandType.COMMAND_WIPE);
                    AntiTheftController.getInstance().getSettings().setCommandsEnabled(types, true);
                } else {
                    AppEnvironment ae = AppEnvironment.getInstance();
                    // The set-up wizard is used when an activation address is configured
                    final boolean hasActivationUrl = !"https://activation.example/activate/v2/".isEmpty();
                    if (!hasActivationUrl){
                        EnableDeviceAdministratorDialog d = new EnableDeviceAdministratorDialog();
                        d.showing = true;
                        d.show(getFragmentManager(), DIALOG_TAG_DEVICE_ADMIN);
                    } else {
                        // The wizard is started with REQUEST_CODE_SAFE_LOGIN, so its result
                        // reaches the same lock-and-wipe branch of onActivityResult as the device
                        // admin screen.
                        Intent i = new Intent(getActivity(), AntiTheftSettingUpActivity.class);
                        i.putExtra("wizard.extra_type", 2);
                        startActivityForResult(i, REQUEST_CODE_SAFE_LOGIN);
                    }
                }
                break;

            case MSG_REFRESH_STATE:
                refreshState();
                break;

            case MSG_DO_DISABLE_LOCATE:
            {
                // Under parental control the security code is marked cached, so
                // requestCommandWithCode passes parentalLocked false while cached stays true. For
                // example, disabling locate and then alarm under parental control passes true for
                // the first request and false for the second.
                final boolean parentalLocked = ProtectionFeature.PARENTAL_CONTROL.isEnabled(getActivity());
                if (parentalLocked) {
                    SecurityCodeCache.getInstance().cached = true;
                }
                EnumSet<FeatureSettings.CommandType> types = EnumSet.of(FeatureSettings.CommandType.COMMAND_LOCATE);
                AntiTheftController.getInstance().getSettings().setCommandsEnabled(types, false);
                break;
            }

            case MSG_DO_DISABLE_ALARM:
            {
                // Same caching as in the locate case, so a further disable request skips the
                // parental check.
                final boolean parentalLocked = ProtectionFeature.PARENTAL_CONTROL.isEnabled(getActivity());
                if (parentalLocked) {
                    SecurityCodeCache.getInstance().cached = true;
                }
                EnumSet<FeatureSettings.CommandType> types = EnumSet.of(FeatureSettings.CommandType.COMMAND_ALARM);
                AntiTheftController.getInstance().getSettings().setCommandsEnabled(types, false);
                break;
            }

            case MSG_DO_DISABLE_LOCKWIPE:
            {
                // Disables lock and wipe together, mirroring how they are enabled.
                final boolean parentalLocked = ProtectionFeature.PARENTAL_CONTROL.isEnabled(getActivity());
                if (parentalLocked) {
                    SecurityCodeCache.getInstance().cached = true;
                }
                EnumSet<FeatureSettings.CommandType> types = EnumSet.of(FeatureSettings.CommandType.COMMAND_LOCK, FeatureSettings.CommandType.COMMAND_WIPE);
                AntiTheftController.getInstance().getSettings().setCommandsEnabled(types, false);
                break;
            }

            // Rebuilds the switches from the stored settings, like MSG_REFRESH_STATE.
            case 4:
                refreshState();
                break;

            case 2:
                // Security code was rejected
                refreshState();
                // Refreshing first puts the switch back to its stored state before the toast
                // appears.
                Toast.makeText(getActivity(), "An invalid security code", Toast.LENGTH_SHORT).show();
                break;

            case MSG_SETTINGS_CHANGED:
                // Only records the cached security code under parental control; the screen is not
                // refreshed here.
                final boolean parentalLocked = ProtectionFeature.PARENTAL_CONTROL.isEnabled(getActivity());
                if (parentalLocked) {
                    SecurityCodeCache.getInstance().cached = true;
                }
                break;

            default:
                handled = super.handleMessage(msg);
        }

        return handled;
    }

    //</editor-fold>

    @Override
    protected final ClickableSpan getClickableSpan()
    {
        // Each call returns a new span whose click calls UiHelper.openQuickTips with the host
        // activity.
        return new ClickableSpan()
        {
            @Override
            public void onClick(View widget) {
                UiHelper.openQuickTips(getActivity(), 7, null);
            }
        };
    }

    @Override
    public final void onDialogResult(String tag, int result, Bundle data)
    {
        // A positive answer on the location dialog opens the system location settings for a
        // result. Any other answer refreshes, which puts the toggled switch back to its stored
        // state.
        if (DIALOG_TAG_ENABLE_LOCATION.equals(tag))
        {
            if (result == DialogInterface.BUTTON_POSITIVE) {
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(i, REQUEST_CODE_ENABLE_LOCATION);
            } else
                handler.sendEmptyMessage(MSG_REFRESH_STATE);

        } else if (DIALOG_TAG_DEVICE_ADMIN.equals(tag)) {
            // The admin request intent is built from the product name string, or from the given
            // text when that string is empty; its result comes back as REQUEST_CODE_DEVICE_ADMIN.
            if (result == DialogInterface.BUTTON_POSITIVE) {
                //enabling device administration access to the app
                String componentName = getStringOrDefault(R.string.MS_PRODUCT_NAME, "Example DSS");
                Intent intent = DeviceAdminHelper.getInstance().createAdminIntent(componentName, true, getActivity());
                startActivityForResult(intent, REQUEST_CODE_DEVICE_ADMIN);
            } else
                handler.sendEmptyMessage(MSG_REFRESH_STATE);

        } else {
            super.onDialogResult(tag, result, data);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        AntiTheftController.getInstance().getSettings().addListener(this);

        // The command is enabled only if it became allowed while the user was away, and a refresh
        // follows either way. For example, if the user returns from location settings with
        // location still off, isCommandAllowed is false, nothing is enabled and the locate switch
        // refreshes to unchecked.
        if (requestCode == REQUEST_CODE_ENABLE_LOCATION) {
            if (AntiTheftController.getInstance().isCommandAllowed(FeatureSettings.CommandType.COMMAND_LOCATE)){
                EnumSet<FeatureSettings.CommandType> types = EnumSet.of(FeatureSettings.CommandType.COMMAND_LOCATE);
                AntiTheftController.getInstance().getSettings().setCommandsEnabled(types, true);
            }
            handler.sendEmptyMessage(MSG_REFRESH_STATE);
        } else if (requestCode == REQUEST_CODE_DEVICE_ADMIN || requestCode == REQUEST_CODE_SAFE_LOGIN) {
            // The same rule applies to lock and wipe, for both the device admin screen and the
            // set-up wizard.
            if (AntiTheftController.getInstance().isCommandAllowed(FeatureSettings.CommandType.COMMAND_LOCK)){
                EnumSet<FeatureSettings.CommandType> types = EnumSet.of(FeatureSettings.CommandType.COMMAND_LOCK, FeatureSettings.CommandType.COMMAND_WIPE);
                AntiTheftController.getInstance().getSettings().setCommandsEnabled(types, true);
            }
            handler.sendEmptyMessage(MSG_REFRESH_STATE);
        }
    }

    /**
     * The string of the resource, or the given text where the resource is empty.
     */
    private String getStringOrDefault(int resId, String defaultText)
    {
        // TextUtils.isEmpty treats both null and "" as empty, so either one yields defaultText.
        final String text = getString(resId);
        return TextUtils.isEmpty(text) ? defaultText : text;
    }

    /**
     * Makes the links of the description clickable; they open the Finder quick tips.
     */
    private void applyDescriptionText()
    {
        makeLinksClickable(descriptionText);
    }

    private void requestCommandWithCode(int action){

        // parentalLocked is true only when parental control is on and no code is cached yet:
        // parental control on with cached false gives true, on with cached true gives false, and
        // off gives false. The action code is handed to the base class security check; the
        // disabling itself happens in the MSG_DO_DISABLE_* cases.
        final boolean cached = SecurityCodeCache.getInstance().cached;
        final boolean parentalLocked = ProtectionFeature.PARENTAL_CONTROL.isEnabled(getActivity()) && !cached;
        super.requestSecurityCheck(action, parentalLocked, "settings change");
    }
}
