/*
 * Onboarding screen that signs the user in through an SMS code. It moves between three states
 * (initial, waiting and error), and refreshViews redraws the layout for the current state. Sending
 * starts the SMS retriever, opens the SMS composer and sets a 60-second timeout on timeoutHandler.
 * A message carrying a bracketed code cancels the timeout and opens SafeLoginActivity with that
 * code, while a timeout or a retriever error moves to the error state. Each path that drops the
 * receiver registration unregisters it and nulls the field, so the later paths skip it.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.SmsCallback;
import app.core.SmsRetrieverHelper;
import app.core.SystemInfoHelper;

public class LoginlessSmsWaitingActivity extends TrackableActivity
        implements View.OnClickListener, SmsCallback, Handler.Callback
{
    /**
     * Values of state; refreshViews shows a different set of views for each.
     */
    private final static int STATE_SEND_INIT = 0;
    private final static int STATE_WAITING_ALARM = 1;
    private final static int STATE_ERROR_ALARM = 2;

    private Button sendSmsButton;
    private Button safeLoginButton;

    /**
     * Runs handleMessage on the thread that created the activity; it carries the timeout message
     * 6001 and the retriever-start message 6002.
     */
    private Handler timeoutHandler;
    private SmsRetrieverHelper smsReceiver;

    private int state = STATE_SEND_INIT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiHelper.lockOrientationIfSmallScreen(this);

        setContentView(R.layout.activity_loginless_sms_onboard);

        TextView labelText = (TextView) findViewById(R.id.onboard_sms_label);
        labelText.setMovementMethod(new ScrollingMovementMethod());
        labelText.setText(getString(R.string.loginless_label_doc_for_1, "Acme Defender"));

        sendSmsButton = (Button) findViewById(R.id.sms_button);
        sendSmsButton.setOnClickListener(this);

        safeLoginButton = (Button) findViewById(R.id.onboard_safe_login);
        safeLoginButton.setOnClickListener(this);

        // Set up only on the first creation; the skip-waiting extra then opens the screen straight
        // in the error state, with its retry link and the safe login button.
        if (timeoutHandler == null) {
            timeoutHandler = new Handler(this);
            if (getIntent().getBooleanExtra("extra_loginless_sms_skip_waiting", false)) {
                state = STATE_ERROR_ALARM;
            }
        }

        if (smsReceiver == null) {
            smsReceiver = new SmsRetrieverHelper(this, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // State can change while another activity, such as the SMS composer, covers this one, so
        // views are redrawn on every resume.
        refreshViews();
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws for a receiver that isn't registered, so each unregister is
        // guarded and followed by nulling the field.
        if (smsReceiver.receiver != null) {
            smsReceiver.context.unregisterReceiver(smsReceiver.receiver);
            smsReceiver.receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sms_button) {
            sendActivationSms();
        } else if (id == R.id.onboard_safe_login) {
            startSafeLogin(null);
        }
    }

    @Override
    public boolean handleMessage(Message m) {
        // Returns true only for the timeout; 6002 and unknown messages return false.
        boolean ret = false;
        switch (m.what) {
            // Timeout while waiting for the SMS.
            case 6001:
                if (smsReceiver.receiver != null) {
                    smsReceiver.context.unregisterReceiver(smsReceiver.receiver);
                    smsReceiver.receiver = null;
                }
                // Fires 60 s after sending, unless onSmsReceived or onError removed it first.
                state = STATE_ERROR_ALARM;
                refreshViews();
                ret = true;
                break;

            // Start the SMS receiver.
            case 6002:
                // Posted by onStarted, so the retriever is restarted from the handler's thread.
                smsReceiver.startSmsRetriever();
                break;
        }
        return ret;
    }

    private void refreshViews() {
        TextView labelView = (TextView) findViewById(R.id.onboard_sms_label);
        TextView sentView = (TextView) findViewById(R.id.onboard_sms_sent);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.onboard_sms_progress);
        TextView errorView = (TextView) findViewById(R.id.onboard_error_text);
        TextView chooseView = (TextView) findViewById(R.id.onboard_choose);
        switch (state) {
            case STATE_SEND_INIT:
                labelView.setVisibility(View.VISIBLE);
                sentView.setText(getText(R.string.onboard_sms_delivery));
                sentView.setGravity(Gravity.START);
                progressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                sendSmsButton.setVisibility(View.VISIBLE);
                chooseView.setVisibility(View.VISIBLE);
                safeLoginButton.setVisibility(View.VISIBLE);
                break;

            case STATE_WAITING_ALARM:
                sentView.setText(getText(R.string.loginless_label_waiting));
                sentView.setGravity(Gravity.CENTER);
                labelView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                errorView.setText(getText(R.string.onboard_cancel));
                errorView.setVisibility(View.VISIBLE);
                sendSmsButton.setVisibility(View.GONE);
                chooseView.setVisibility(View.GONE);
                safeLoginButton.setVisibility(View.GONE);
                break;

            case STATE_ERROR_ALARM:
                sentView.setText(getText(R.string.onboard_sms_delivery));
                sentView.setGravity(Gravity.START);

                labelView.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the bar's space in the layout.
                progressBar.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.VISIBLE);

                // Any link in this text, whatever its target, calls sendActivationSms, so retrying
                // restarts the whole send-and-wait cycle.
                UiHelper.setLinkedHtmlText(errorView,
                        "We didn't receive the activation SMS.<br/><br/>"
                        + " <a href=http://try_again>Try again.</a>",
                        new UiHelper.ITextViewLinkCallback() {
                    @Override
                    public final void onLinkClicked(View widget, URLSpan link) {
                        sendActivationSms();
                    }
                });
                errorView.setSelected(true);

                sendSmsButton.setVisibility(View.GONE);
                chooseView.setVisibility(View.VISIBLE);
                safeLoginButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void sendActivationSms() {
        // If checkPlayServices returns false nothing happens: no retriever, no composer and no
        // state change.
        if (SystemInfoHelper.checkPlayServices(this)) {
            smsReceiver.startSmsRetriever();

            String smsNumber = "";
            String message = "";

            String uriText = "smsto:" + smsNumber;
            Uri uri = Uri.parse(uriText);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", message);
            startActivity(intent);

            // Waiting state plus a 60000 ms timeout (message 6001); the retriever must deliver the
            // reply before then.
            state = STATE_WAITING_ALARM;
            timeoutHandler.sendEmptyMessageDelayed(6001, 60000);
            refreshViews();
        }
    }

    /**
     * Request code 1 ties the result to onActivityResult. The code, when given, is passed as
     * safe.attribution.id, and the incoming referrer extra is forwarded unchanged.
     */
    private void startSafeLogin(String code) {
        Intent startIntent = new Intent(this, SafeLoginActivity.class);
        if (code != null) {
            startIntent.putExtra("safe.attribution.id", code);
        }
        startIntent.putExtra("safe.referrer",
                getIntent().getStringExtra("safe.referrer"));
        startIntent.putExtra("safe.create.account", false);
        startIntent.putExtra("safe.start.main.on.back", false);

        startActivityForResult(startIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            // Only result code 1 closes this screen; any other result leaves it in its current
            // state.
            if (resultCode == 1) {
                finish();
            }
        }
    }

    @Override
    public final void onSmsReceived(String messageText) {
        // The code is the text between square brackets.
        Matcher matcher;
        String code;
        // Takes the first run of non-space characters inside brackets, e.g. "Your code is [X7K2]"
        // gives "X7K2"; a message without one is ignored and the timeout keeps running.
        if (messageText != null && (matcher = Pattern.compile("\\[(\\S+)\\]").matcher(messageText)).find()) {
            code = matcher.group(1);
        } else {
            code = null;
        }

        if (code != null) {
            timeoutHandler.removeMessages(6001);
            // Back to the initial state, so returning from safe login without finishing shows the
            // send screen again.
            state = STATE_SEND_INIT;
            if (smsReceiver.receiver != null) {
                smsReceiver.context.unregisterReceiver(smsReceiver.receiver);
                smsReceiver.receiver = null;
            }

            startSafeLogin(code);
        }
    }

    @Override
    public final void onStarted() {
        // Forwarded to the handler, which calls startSmsRetriever.
        timeoutHandler.sendEmptyMessage(6002);
    }

    @Override
    public final void onError() {
        // Cancels the pending timeout so it can't redraw the error state a second time.
        timeoutHandler.removeMessages(6001);
        state = STATE_ERROR_ALARM;
        refreshViews();
    }

    @Override
    public final String getScreenName() {
        return "loginless_sms_waiting_activity";
    }
}
