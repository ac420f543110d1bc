/*
 * Runs a security-code check in front of blocked apps, protected settings or extra-time requests,
 * and reports the outcome as a broadcast before finishing. onPostResume reads the launching intent
 * and posts a numbered message to a Handler. handleMessage shows the matching dialog, and
 * onDialogResult turns each dialog's button into another message or a result broadcast. When a
 * code is needed, the action to run after a correct code is kept in followUpMessage, and
 * failedAuthCount counts wrong codes; both survive recreation through the saved state.
 */
package com.telteno.ms.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.dialogs.AddMoreTimeDialog;
import com.telteno.ms.ui.dialogs.ApplicationBlockedDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.BlockedByTimeUsageDialog;
import com.telteno.ms.ui.dialogs.EnterSecurityCodeDialog;
import com.telteno.ms.ui.dialogs.SettingsLockedDialog;

import app.core.AppControlSettings;
import app.core.DeviceActions;
import app.core.DeviceInfo;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;

public class PasswordVerificationActivity extends BaseFullScreenActivity implements Handler.Callback, BaseDialog.DialogResultListener {
    /**
     * Message code to post once the security code is accepted. Message 1 sets it from its arg1,
     * and it is reset to 0 when the code dialog or the settings-locked dialog returns.
     */
    private int followUpMessage;
    /**
     * Counts wrong codes entered so far. Once it reaches 3, the next code request ends with a fail
     * broadcast instead of another dialog.
     */
    private int failedAuthCount;
    /**
     * Created in onCreate with this activity as its callback, so every message is handled on that
     * thread after the current lifecycle callback returns.
     */
    private Handler handler;

    /**
     * Fragment tags for the dialogs. They are looked up before a dialog is shown, so a dialog that
     * is already attached is not shown twice. The last two tags serve only as keys in the
     * saved-state bundle.
     */
    private final String editorDialogTag = "pwdVerAct.editor_dialog";
    private final String confirmDialogTag = "pwdVerAct.confirm_dialog.app.control";
    private final String blockedByTimeUsageTag = "pwdVerAct.blocked_by_time_usage";
    private final String addMoreTimeTag = "pwdVerAct.add_more_time";
    private final String settingsLockedTag = "pwdVerAct.settings_locked_dialog";
    private final String failedAuthTag = "pwdVerAct.failed_authentication";
    private final String followUpTag = "pwdVerAct.follow_up_message";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.telteno.ms.R.layout.password_verification);

        this.handler = new Handler(this);

        // Restores the wrong-code count and the pending follow-up, so a recreated activity keeps
        // the retry limit and the action to run after the code.
        if (savedInstanceState != null) {
            this.failedAuthCount = savedInstanceState.getInt(this.failedAuthTag);
            this.followUpMessage = savedInstanceState.getInt(this.followUpTag);
        }

    }

    @Override
    public final void onPostResume() {
        super.onPostResume();

        // Toggle multi-window when it is enabled on the device
        if (DeviceInfo.isMultiWindowSupported())
            if (Settings.System.getInt(MobileSecurityApplication.getAppContext().getContentResolver(),
                    "multi_window_enabled", -1) == 1
                    && DeviceInfo.setMultiWindowEnabled(false))
                DeviceInfo.setMultiWindowEnabled(true);

        // Only message 10 sets this custom action, when it relaunches the activity through the
        // accessibility service. That launch goes straight to message 12.
        if ("action_87dbvklqy,082".equals(this.getIntent().getAction()))
            this.handler.sendEmptyMessage(12);
        else {
            getIntent().getExtras();
            Bundle bb = this.getIntent().getExtras();
            // The checks run in order. Exploit blocking asks for the code with follow-up 8. A
            // blocked app that has a name goes to message 3. An extra-time request asks for the
            // code with follow-up 5. An app-blocked flag without a name falls through to the
            // extra-time check. With none of these, or with no extras, the activity just finishes.
            if (bb != null) {
                if (bb.getBoolean("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED")) {
                    Message mes = this.handler.obtainMessage(1, 8, 0);
                    this.handler.sendMessage(mes);
                    return;
                } else if (bb.getBoolean("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED")) {
                    String appName = bb.getString("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME");
                    if (appName != null) {
                        this.handler.sendEmptyMessage(3);
                        return;
                    }
                }
                if (bb.getBoolean("com.telteno.activitymonitor.extra.EXTRA_ADD_ADHOC_TIME_REQUESTED")) {
                    Message mes = this.handler.obtainMessage(1, 5, 0);
                    this.handler.sendMessage(mes);
                    return;
                }
            }
            this.finish();
        }
    }

    @Override
    public void onPause() {
        // Drops every pending message, including a delayed 13. onPostResume posts a message again
        // from the intent when the activity returns.
        this.handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(this.failedAuthTag, this.failedAuthCount);
        outState.putInt(this.followUpTag, this.followUpMessage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        Intent in = this.getIntent();
        // Message 13 reports a cancel by the system UI after 250 ms. It is posted only when an
        // exploit was being blocked, the activity is stopping without finishing, and the
        // accessibility service is enabled. onDestroy removes it if the activity goes away first.
        if (in != null && in.hasExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED"))
            if (!this.isFinishing() && in.getBooleanExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", false) && FsAccessibility.isServiceEnabled(this)) this.handler.sendEmptyMessageDelayed(13, 250);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        this.handler.removeMessages(13);
        super.onDestroy();
    }

    /**
     * Copies the blocking flags of the launching intent into the result. The package name is added
     * only together with the app-blocked flag, so it is left out for other launches. Every result
     * broadcast goes through here and then finishes the activity.
     */
    private void sendResultBroadcast(String broadCastAction, String appPackageName) {
        Intent result = new Intent(broadCastAction);
        Intent origin = this.getIntent();
        if (origin.hasExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED")) {
            result.putExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED", origin.getBooleanExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED", false));
            result.putExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED_PACKAGE_NAME", appPackageName);
        }
        if (origin.hasExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED"))
            result.putExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", origin.getBooleanExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", false));
        this.sendBroadcast(result);
        this.finish();

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: // ask for the security code, arg1 is the follow-up message
                // When both cached flags are set, no code is asked for. Message 14 shows the
                // settings-locked dialog, and followUpMessage keeps its earlier value.
                if (ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) && ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
                    // Signed in with a child profile: settings are locked.
                    Message mes = this.handler.obtainMessage(14);
                    this.handler.sendMessage(mes);
                    break;
                }
                int arg = msg.arg1;
                this.followUpMessage = msg.arg1;
                // Trace: each wrong code goes through message 6, which adds one to the count and
                // asks again. After three wrong entries the count is 3, and this branch ends with
                // a fail broadcast.
                if (this.failedAuthCount >= 3) {
                    this.sendResultBroadcast("telteno.CustomBroadcastIntent.password_verification_fail", null);
                } else {
                    FragmentManager manager = this.getSupportFragmentManager();
                    if (manager.findFragmentByTag(this.editorDialogTag) == null) {
                        EnterSecurityCodeDialog dialog = new EnterSecurityCodeDialog();
                        dialog.showing = true;
                        dialog.show(manager, this.editorDialogTag);
                    }
                }
                break;
            case 3: // blocked application
                String appName = this.getIntent().getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME");
                String activityName = this.getIntent().getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_ACTIVITY_NAME");
                // Only BlockAlways and AllowWithTimeLimits show a dialog here; any other policy
                // shows nothing.
                AppControlSettings.AppPolicy policy = ProtectionManager.getInstance().getFeatureStore().getPolicy(appName, activityName);
                if (policy == AppControlSettings.AppPolicy.BlockAlways) {
                    FragmentManager manager = getSupportFragmentManager();
                    if (manager.findFragmentByTag(this.confirmDialogTag) == null) {
                        Bundle bundle = new Bundle();
                        // The app name reaches the blocked-app dialog through its arguments
                        // bundle.
                        bundle.putString("o8e8f b,mru8o", appName);
                        ApplicationBlockedDialog dialog = ApplicationBlockedDialog.newInstance(bundle);
                        dialog.showing = true;
                        dialog.show(manager, this.confirmDialogTag);
                    }
                } else if (policy == AppControlSettings.AppPolicy.AllowWithTimeLimits) {
                    FragmentManager manager = getSupportFragmentManager();
                    if (manager.findFragmentByTag(this.blockedByTimeUsageTag) == null) {
                        BlockedByTimeUsageDialog dialog = new BlockedByTimeUsageDialog();
                        dialog.showing = true;
                        dialog.show(manager, this.blockedByTimeUsageTag);
                    }
                }
                break;
            case 6: // wrong security code
                // Passes the follow-up code on through arg1, so the retry still leads to the same
                // action.
                this.failedAuthCount++;
                Toast.makeText(this, "An invalid security code", Toast.LENGTH_LONG).show();
                Message mes = this.handler.obtainMessage(1, msg.arg1, 0);
                this.handler.sendMessage(mes);
                break;
            case 7: // allow the blocked application
                appName = this.getIntent().getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME");
                // Runs only as follow-up 7 after a correct code. The app's policy becomes
                // AllowAlways before success is reported with the app's name.
                ProtectionManager.getInstance().getFeatureStore().setPolicy(appName, AppControlSettings.AppPolicy.AllowAlways);
                this.sendResultBroadcast("telteno.CustomBroadcastIntent.password_verification_success", appName);
                break;
            case 12: // accessibility password action
                if (FsAccessibility.isServiceEnabled(getApplicationContext())) {
                    // The malfunction flag is cleared and the service restarted before reporting
                    // failure.
                    ProtectionManager.getInstance().getFeatureStore().setMalfunction(false);
                    ProtectionService.startProtection(getApplicationContext());
                }
                this.sendResultBroadcast("telteno.CustomBroadcastIntent.password_verification_fail", null);
                break;
            case 10: { // reopen this activity through the accessibility service
                // Sets the custom action so that the relaunched instance takes the message 12 path
                // in onPostResume.
                Intent intent = new Intent(getApplicationContext(), PasswordVerificationActivity.class);
                intent.setAction("action_87dbvklqy,082");
                FsAccessibility.launchActivity(this, intent);
                break;
            }
            case 11: // turn parental control off
                // Switches off the feature identified by the PARENTAL_CONTROL ordinal, then closes
                // without sending a result broadcast.
                ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.PARENTAL_CONTROL.ordinal(), false);
                this.finish();
                break;
            case 13: // cancelled by the system UI
                this.sendResultBroadcast("telteno.CustomBroadcastIntent.password_verification_cancel_by_system_ui", null);
                break;
            case 8: // blocked settings
                // Success is sent with no package name. For an exploit launch only the exploit
                // flag is copied into it.
                this.sendResultBroadcast("telteno.CustomBroadcastIntent.password_verification_success", null);
                break;
            case 5: // add more time
                // Checking if there is no active add time dialog.
                FragmentManager manager = getSupportFragmentManager();
                Fragment addMoreTimeDialog = manager.findFragmentByTag(this.addMoreTimeTag);
                if (addMoreTimeDialog == null) {
                    AddMoreTimeDialog dialog = new AddMoreTimeDialog();
                    dialog.showing = true;
                    dialog.show(getSupportFragmentManager(), this.addMoreTimeTag);
                }
                break;
            case 14: // settings locked
                SettingsLockedDialog settingsLockedDialog = new SettingsLockedDialog();
                settingsLockedDialog.showing = true;
                settingsLockedDialog.show(getSupportFragmentManager(), this.settingsLockedTag);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected final String createDialog(String id) {
        // No dialogs are built by id here; every dialog is shown as a tagged fragment from
        // handleMessage.
        return null;
    }

    @Override
    public final void onDialogResult(String tag, int which, Bundle data) {
        // Handles the results of the dialogs shown by this activity.
        if (this.blockedByTimeUsageTag.equals(tag))
            if (which == Dialog.BUTTON_POSITIVE) {
                // Display password request dialog for the case of overtime usage
                Message mes = this.handler.obtainMessage(1, 5, 0);
                this.handler.sendMessage(mes);
            } else // Send fail result broadcast for max app usage time limit exceeded
                this.sendResultBroadcast("telteno.CustomBroadcastIntent.password_verification_fail", null);
        else if (this.addMoreTimeTag.equals(tag)) {
            String result;
            // Any button other than positive on the add-time dialog counts as failure. The blocked
            // app's name is passed in both cases.
            if (which == DialogInterface.BUTTON_POSITIVE)
                result = "telteno.CustomBroadcastIntent.password_verification_success";
            else
                result = "telteno.CustomBroadcastIntent.password_verification_fail";
            String appname = this.getIntent().getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME");
            this.sendResultBroadcast(result, appname);
        } else if (this.confirmDialogTag.equals(tag)) {
            if (which == Dialog.BUTTON_POSITIVE) {
                // Confirming the unblock still needs the code, with 7 as the follow-up that allows
                // the app.
                Message mes = this.handler.obtainMessage(1, 7, 0);
                this.handler.sendMessage(mes);
            } else // Send fail result result broadcast if user has pressed NO on confirmation dialog
                this.sendResultBroadcast("telteno.CustomBroadcastIntent.password_verification_fail", null);
        } else {
            if (this.editorDialogTag.equals(tag)) {
                // If cancel or back key is pressed the activity needs to be finished
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (data != null) {
                        // The follow-up is read and then cleared before it is dispatched, so a
                        // later dialog result cannot run it again. A wrong code carries it forward
                        // in arg1 of message 6.
                        int followUp = this.followUpMessage;
                        this.followUpMessage = 0;
                        if (data.getBoolean("enter_security_code_dlg_is_code_correct"))
                            this.handler.sendEmptyMessage(followUp);
                        else {
                            Message mes = this.handler.obtainMessage(6, followUp, 0);
                            this.handler.sendMessage(mes);
                        }
                    }
                    return;
                } else if (which == Dialog.BUTTON_NEUTRAL) {
                    this.followUpMessage = 0;
                    // Starts the forgot-code screen from the application context with
                    // FLAG_ACTIVITY_NEW_TASK, which a non-activity context needs. No result
                    // broadcast is sent on this path.
                    Intent intent = new Intent(this.getApplicationContext(), ForgotSecurityCodeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getApplicationContext().startActivity(intent);
                    this.finish();
                    return;
                } else
                    this.followUpMessage = 0;
            } else if (this.settingsLockedTag.equals(tag)) {
                // Clears the pending follow-up. The neutral button starts a user switch without a
                // broadcast; any other button reports failure.
                this.followUpMessage = 0;
                if (which == Dialog.BUTTON_NEUTRAL) {
                    DeviceActions.startSwitchUser(getApplicationContext());
                    this.finish();
                    return;
                } else
                    this.sendResultBroadcast("telteno.CustomBroadcastIntent.password_verification_fail", null);
                return;
            }
            // Reached by the code dialog's negative or other buttons and by any tag not matched
            // above.
            this.sendResultBroadcast("telteno.CustomBroadcastIntent.password_verification_fail", null);
        }
    }

    @Override
    public final String getScreenName() {
        return "password_verification_activity";
    }
}
