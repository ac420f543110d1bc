/*
 * Shows a push notification message as a bottom-anchored dialog with a title, body, optional link
 * button, second button and, before Android O, a switch for in-app push notifications. newInstance
 * returns null when either notification setting is off, so callers must check for null. While
 * resumed, the dialog listens to ApplicationSettings. A change to APP_NOTIFICATIONS, like a switch
 * tap, posts a message to its own handler, which then updates the switch. Button taps and the back
 * key are tracked with the message's type, URL and campaign id. The switch is the only control
 * whose tap leaves the dialog open.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.core.ValueCallback;

import com.telteno.ms.R;
import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.FsmsSettingItem;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.UiHelper;

public class PushNotificationDialog extends BaseDialog implements View.OnClickListener, Handler.Callback, ValueCallback {

    /**
     * The only message code the handler knows; both the settings listener and the switch tap send
     * it.
     */
    private static final int MSG_PUSH_NOTIFICATION_ENABLED_STATE_CHANGED = 1;

    /**
     * Filled from the arguments in onCreateView. When it is null, no listeners are attached and
     * back-key and button tracking are skipped.
     */
    PushNotificationMessage message;
    private FsmsSettingItem notificationSwitch;

    /**
     * Handler(Callback) binds to the looper of the creating thread, so settings callbacks arriving
     * on other threads are handled there.
     */
    private final Handler handler = new Handler(this);

    @Override
    public final void onValue(final Object settingKey) {
        // The cast assumes the settings cache passes an ApplicationSettings.Key; keys other than
        // APP_NOTIFICATIONS are ignored.
        final ApplicationSettings.Key key = (ApplicationSettings.Key) settingKey;
        if (key == ApplicationSettings.Key.APP_NOTIFICATIONS) {
            handler.sendEmptyMessage(MSG_PUSH_NOTIFICATION_ENABLED_STATE_CHANGED);
        }
    }

    /**
     * @param message push notification message.
     * @return an instance of {@link PushNotificationDialog} which has {@link PushNotificationMessage} in its arguments; null if notifications are disabled
     */
    public static PushNotificationDialog newInstance(final PushNotificationMessage message) {
        // Both SHOW_APP_NOTIFICATIONS and SHOW_IN_APP_PUSH_NOTIFICATION must be enabled; otherwise
        // no dialog is built.
        final boolean notificationsEnabled = FsmsNotification.SHOW_APP_NOTIFICATIONS.isEnabled() && FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.isEnabled();
        if (!notificationsEnabled) {
            return null;
        }

        final PushNotificationDialog dialog = new PushNotificationDialog();
        final Bundle extras = new Bundle();
        extras.putParcelable("pushNotificationMessage", message);
        dialog.setArguments(extras);
        return dialog;
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        // An anonymous Dialog subclass hooks the back key: super cancels the dialog first, then
        // event 42 is tracked if a message was loaded.
        return new Dialog(this.getActivity(), this.getTheme()) {

            @Override
            public void onBackPressed() {
                super.onBackPressed();

                if (message != null) {
                    TrackingHelper.getInstance().track(42, message.type, message.buttonUrl, message.campaignId);
                }
            }
        };
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setStyle(STYLE_NO_FRAME, R.style.PushNotificationDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_push_notification, container);

        if (this.getArguments() != null) {
            this.message = (PushNotificationMessage) this.getArguments().getParcelable("pushNotificationMessage");
        }

        if (this.message != null) {
            // Title
            ((TextView) view.findViewById(R.id.push_title_label)).setText(this.message.title);

            // Body
            final TextView bodyLabel = (TextView) view.findViewById(R.id.body_label);
            bodyLabel.setText(this.message.body);

            // Notification switch
            this.notificationSwitch = (FsmsSettingItem) view.findViewById(R.id.notifications_switch);
            // From Android O (API 26) the switch is hidden and the body gets extra bottom padding
            // in its place. Earlier versions show the switch and route its taps to onClick.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.notificationSwitch.setVisibility(View.GONE);
                final int bottomPadding = getResources().getDimensionPixelSize(R.dimen.push_notification_body_bottom_padding_with_no_disable_button);
                bodyLabel.setPadding(0, 0, 0, bottomPadding);
            }
            else {
                this.notificationSwitch.setVisibility(View.VISIBLE);
                this.notificationSwitch.setOnClickListener(this);
            }

            // Button 1
            final Button button1Btn = (Button) view.findViewById(R.id.button_1_btn);
            // A null or empty buttonTitle hides the first button, so it cannot be tapped.
            if (!TextUtils.isEmpty(this.message.buttonTitle)) {
                button1Btn.setOnClickListener(this);
                button1Btn.setText(this.message.buttonTitle);
            }
            else {
                button1Btn.setVisibility(View.GONE);
            }

            // Button 2
            Button button2Btn = (Button) view.findViewById(R.id.button_2_btn);
            // The second button is always wired; its tap tracks event 55 and dismisses.
            button2Btn.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The width is derived from the display. For example, a display 1080 px wide with a
        // percentage of 80 gives (int)(1080 * 0.8) = 864.
        final Window window = this.getDialog().getWindow();
        final int width;
        if (UiHelper.isSmallScreen(getActivity())) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // Otherwise take a configured percentage of the display width
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            width = (int) (displayMetrics.widthPixels * (getResources().getInteger(R.integer.alert_width_percentage) / 100.0f));
        }
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        final WindowManager.LayoutParams params = window.getAttributes();
        // BOTTOM gravity anchors the wrap-content window to the bottom edge of the screen.
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so settings changes only reach the dialog while
        // it is resumed.
        ApplicationSettings.loadCache().addListener(this);
    }

    @Override
    public void onPause() {
        // Dropping pending messages first means no queued update reaches the switch after the
        // dialog pauses.
        handler.removeCallbacksAndMessages(null);

        ApplicationSettings.loadCache().removeListener(this);

        super.onPause();
    }

    @Override
    public void onClick(final View view) {
        // Open push notification link
        if (view.getId() == R.id.button_1_btn && this.message != null) {
            TrackingHelper.getInstance().track(43, this.message.type, this.message.buttonUrl, this.message.campaignId);

            // Nagging messages open the upgrade view
            if (this.message.type == PushNotificationMessage.Type.NAGGING) {
                final Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("intent_show_upgrade_view", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
            }
            else {
                // Open URL
                if (this.message.buttonUrl != null) {
                    UiHelper.openUrl(this.getActivity(), this.message.buttonUrl.toString());
                }
            }
        }
        // Click Button2
        else if (view.getId() == R.id.button_2_btn && this.message != null) {
            TrackingHelper.getInstance().track(55, this.message.type, this.message.buttonUrl, this.message.campaignId);
        }
        else if (view.getId() == R.id.notifications_switch) {
            // Stores the switch's checked state as the enabled state, then posts the update
            // message, which rewrites the switch from the stored setting.
            FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.setEnabled(notificationSwitch.isChecked());
            handler.sendEmptyMessage(MSG_PUSH_NOTIFICATION_ENABLED_STATE_CHANGED);
            // Leaving dialog visible since we have modified the state in this.handler
            return;
        }

        // Dismiss the dialog
        dismiss();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case MSG_PUSH_NOTIFICATION_ENABLED_STATE_CHANGED:
                // Reads the stored in-app push setting back and sets the switch from it. It
                // returns true only for this code, so other messages stay unhandled.
                this.notificationSwitch.setChecked(!FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.isEnabled());
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }
}
