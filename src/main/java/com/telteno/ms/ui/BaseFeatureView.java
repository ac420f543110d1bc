/*
 * Base fragment for feature screens that puts protected actions behind a security-code or
 * settings-locked dialog and keeps one app dialog open across recreation. Actions are integer
 * codes posted to a Handler that this fragment serves itself through handleMessage.
 * requestSecurityCheck either posts the action code directly, or stores a SecurityCodeBehaviorData
 * and posts the code that shows the entry dialog. onDialogResult then turns the dialog's outcome
 * into a code from that stored data. The open dialog tag, pending data and editor text are saved
 * under keys built from getKeyPrefix, read back in onViewCreated, and the dialog is reopened in
 * onResume.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EnterSecurityCodeDialog;
import com.telteno.ms.ui.dialogs.SettingsLockedDialog;

import app.core.DeviceActions;
import app.core.ProtectionFeature;

public abstract class BaseFeatureView extends Fragment implements AppDialog.IDialogListener, Handler.Callback, TrackingHelper.ITrackableView, BaseDialog.DialogResultListener {
    /**
     * Created only in onViewCreated, so requestSecurityCheck and the dialog result paths need the
     * view to exist first.
     */
    protected Handler handler;
    /**
     * Codes 1, 3, 4 and 5 belong to this class; a feature code of 1, 3 or 5 passed to
     * requestSecurityCheck would be taken by handleMessage's own branches.
     */
    private final int showSecCodeMessage = 1;
    private final int forgotCodeMessage = 3;
    private int dismissMessage = 4;
    private final int settingsLockedMessage = 5;
    /**
     * Action awaiting the security-code result; saved as a Parcelable so the result still finds it
     * after recreation.
     */
    private SecurityCodeBehaviorData pendingSecurityCode;
    private String secCodeDataSuffix = ".sec_code_data";
    private String editorContentSuffix = ".editor_content";
    private String secCodeDialogTag = "base_feature_view.sec_code_dialog";
    private String settingsLockedDialogTag = "base_feature_view.settings_locked_dialog";
    private String editorContent;
    protected String currentDialogTag;
    private boolean dialogDismissed;

    public BaseFeatureView() {
        currentDialogTag = null;
    }

    protected void dismissCurrentDialog() {
        if (currentDialogTag != null) {
            AppDialog.hideDialog(currentDialogTag, getActivity());
            AppDialog.clearDialogListener(currentDialogTag, getActivity());
            currentDialogTag = null;
        }
    }

    /**
     * Unlike dismissCurrentDialog, this keeps currentDialogTag so onResume reopens the dialog;
     * dialogDismissed blocks a second hide until onResume resets it.
     */
    protected final void hideDialogOnce() {
        if (currentDialogTag != null && !dialogDismissed) {
            AppDialog.hideDialog(currentDialogTag, getActivity());
            AppDialog.clearDialogListener(currentDialogTag, getActivity());
            dialogDismissed = true;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            currentDialogTag = savedInstanceState.getString(getKeyPrefix() + ".current_dialog");
            pendingSecurityCode = (SecurityCodeBehaviorData) savedInstanceState.getParcelable(getKeyPrefix() + secCodeDataSuffix);
            editorContent = savedInstanceState.getString(getKeyPrefix() + editorContentSuffix);
        }
        handler = new Handler(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(getKeyPrefix() + ".current_dialog", currentDialogTag);
        // While a dialog is open, its current license-key text is captured so it can be saved and
        // restored along with the dialog.
        if (currentDialogTag != null) {
            editorContent = AppDialog.getLicenseKey();
        }
        outState.putString(getKeyPrefix() + editorContentSuffix, editorContent);
        outState.putParcelable(getKeyPrefix() + secCodeDataSuffix, pendingSecurityCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        dialogDismissed = false;
        if (currentDialogTag != null) {
            // Forced reopen, because the restored tag already equals currentDialogTag and
            // switchDialog would otherwise do nothing.
            switchDialog(currentDialogTag, true);
        }
        TrackingHelper.getInstance().track(5, this);
    }

    protected final void enforceSettingChange(int securityMessageType) {
        requestSecurityCheck(securityMessageType, ProtectionFeature.PARENTAL_CONTROL.isEnabled(MobileSecurityApplication.getAppContext()), "settings change");
    }

    /**
     * With enabled false, securityMessageType is posted straight to handleMessage, so (10, false,
     * ...) delivers message 10. With enabled true, a signed-in child profile gets the
     * settings-locked dialog and no action is stored; otherwise the action is stored and the
     * security-code dialog is requested. Each branch is skipped when currentDialogTag already
     * names its dialog.
     */
    protected final void requestSecurityCheck(int securityMessageType, boolean enabled, String details) {
        if (enabled) {
            boolean isSafeDigiChild;
            if (ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
                isSafeDigiChild = ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);
            } else {
                isSafeDigiChild = false;
            }
            if (isSafeDigiChild) {
                if (currentDialogTag == null || !currentDialogTag.equals(settingsLockedDialogTag)) {
                    handler.sendEmptyMessage(settingsLockedMessage);
                }
                return;
            }
            if (currentDialogTag == null || !currentDialogTag.equals(secCodeDialogTag)) {
                pendingSecurityCode = new SecurityCodeBehaviorData(securityMessageType, details == null ? "settings change" : details);
                handler.sendEmptyMessage(showSecCodeMessage);
            }
            return;
        }
        handler.sendEmptyMessage(securityMessageType);
    }

    protected final void showDialog(String tag) {
        switchDialog(tag, false);
    }

    private void switchDialog(String tag, boolean openAgain) {
        // Goes ahead for a null tag, a different tag or a forced reopen; showing the current tag
        // again with openAgain false changes nothing. A null return from createDialog leaves no
        // tag to reopen.
        if (tag == null || !tag.equals(currentDialogTag) || openAgain) {
            dismissCurrentDialog();
            currentDialogTag = createDialog(tag);
        }
    }

    protected String createDialog(String tag) {
        if ("dialog_confirmation_unsubscribe_before_safe_login".equals(tag)) {
            return UiHelper.showSubscriptionDialog("dialog_confirmation_unsubscribe_before_safe_login", getActivity(), this);
        }
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Code 3 opens the forgot-code screen. Codes 1 and 5 add the security-code or
        // settings-locked dialog to the child fragment manager unless one with that tag already
        // exists, which avoids duplicates after recreation. Only 1 and 3 report the message as
        // handled.
        if (msg.what == forgotCodeMessage) {
            startActivity(new Intent(getActivity(), ForgotSecurityCodeActivity.class));
            return true;
        } else if (msg.what == showSecCodeMessage) {
            if (getChildFragmentManager().findFragmentByTag(secCodeDialogTag) == null) {
                EnterSecurityCodeDialog dialog = new EnterSecurityCodeDialog();
                dialog.showing = true;
                dialog.show(getChildFragmentManager(), secCodeDialogTag);
            }
            return true;
        } else if (msg.what != settingsLockedMessage) {
            return false;
        } else {
            if (getChildFragmentManager().findFragmentByTag(settingsLockedDialogTag) == null) {
                SettingsLockedDialog dialog2 = new SettingsLockedDialog();
                dialog2.showing = true;
                dialog2.show(getChildFragmentManager(), settingsLockedDialogTag);
            }
            return false;
        }
    }

    @Override
    public void onDialogResult(int resultCode, String tag) {
        currentDialogTag = null;
        editorContent = null;
        if ("dialog_confirmation_unsubscribe_before_safe_login".equals(tag)) {
            UiHelper.handleDialogResult(getActivity(), resultCode);
        }
    }

    @Override
    public void onDialogResult(String tag, int resultCode, Bundle data) {
        // Results that are not from the security-code dialog with a pending action end here. A -3
        // from the settings-locked dialog starts the switch-user flow, and every settings-locked
        // result posts the dismiss code.
        if (pendingSecurityCode == null || !secCodeDialogTag.equals(tag)) {
            if (settingsLockedDialogTag.equals(tag)) {
                if (resultCode == -3) {
                    DeviceActions.startSwitchUser(MobileSecurityApplication.getAppContext());
                }
                handler.sendEmptyMessage(dismissMessage);
                return;
            }
            return;
        }
        // For the security-code dialog, -3 opens the forgot-code screen. -1 posts one of the
        // pending data's two codes, chosen by the correct-code flag in data. Any other result
        // posts the dismiss code.
        if (resultCode == -3) {
            handler.sendEmptyMessage(forgotCodeMessage);
        } else if (resultCode == -1) {
            if (data == null) {
                getKeyPrefix();
                return;
            }
            if (data.getBoolean("enter_security_code_dlg_is_code_correct")) {
                handler.sendEmptyMessage(pendingSecurityCode.type);
            } else {
                handler.sendEmptyMessage(pendingSecurityCode.version);
            }
        } else {
            handler.sendEmptyMessage(dismissMessage);
        }
        // Cleared after each handled outcome so a later result cannot repeat the action.
        pendingSecurityCode = null;
    }

    @Override
    public void onDialogKey(int keyCode, String tag) {
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Text that already holds clickable spans only needs LinkMovementMethod so they respond to
     * taps; otherwise the span from getClickableSpan, if any, is appended with an icon.
     */
    protected final void makeLinksClickable(TextView view) {
        SpannableString s = SpannableString.valueOf(view.getText());
        ClickableSpan[] urls = (ClickableSpan[]) s.getSpans(0, s.length(), ClickableSpan.class);
        getKeyPrefix();
        view.getMovementMethod();
        if (urls.length > 0) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            ClickableSpan span = getClickableSpan();
            if (span != null) {
                TextViewUtilities.appendLinkWithIcon(getActivity(), view, span);
            }
        }
    }

    protected ClickableSpan getClickableSpan() {
        return null;
    }

    protected abstract String getKeyPrefix();

    public final void checkSafeLoginPrompt() {
        if (!DeviceActions.startSafeFlow(getActivity())) {
            switchDialog("dialog_confirmation_unsubscribe_before_safe_login", false);
        }
    }
}
