package com.telteno.ms.antitheft;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.util.Calendar;
import java.util.TimeZone;

import app.core.NotificationHelper;

/**
 * Defines an anti-theft request. Contains all data needed to perform the
 * anti-theft command and to report the result.
 */
public final class ATCommandRequest
        implements RequestResponser.IResponseSentListener {

    /**
     * The second argument is the executed flag passed to finish(), not the passcode check result.
     */
    interface RequestListener {

        /**
         * Callback that is called when this request is done (i.e. the
         * requested command has been performed). The callback gets the
         * time stamp and whether the related anti-theft command was
         * executed.
         */
        void onRequestDone(long timestamp, boolean executed);
    }

    private final String messageTag = "ATMSGREC";
    private ATCommand command;

    final String commandArgument;
    String protectionLicenseId;
    final String responseAddress;
    final long timestamp;
    final String securityCode;
    final String passcode;
    final int requestType;
    RequestListener listener;
    // The message that can compose of a registration id, device meta data and security code
    private String message;
    /**
     * Example: 2024-03-05 07:08:09 GMT with version v and code c gives "2024:03:05:07:08:09;v;c".
     */
    private String messageFormat = "%04d:%02d:%02d:%02d:%02d:%02d;%s;%s";
    private final char delimiter = ';';
    // Keeps the CPU awake while the request is processed
    PowerManager.WakeLock wakeLock;

    ATCommandRequest(long timestamp, int requestType, String securityCode, String responseAddress,
                     String commandArgument, String passcode) {
        this.timestamp = timestamp;
        this.requestType = requestType;
        this.securityCode = securityCode;
        this.responseAddress = responseAddress;
        this.commandArgument = commandArgument;
        this.passcode = passcode;

        final Context context = MobileSecurityApplication.getAppContext();
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The timestamp in the tag keeps wake locks of concurrent requests apart.
            final String wakeLockTag = "ATCommandRequest" + this.timestamp;
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            // Not reference counted, so the single release in finish() frees it whatever the
            // number of acquires.
            wakeLock.setReferenceCounted(false);
            if (wakeLock != null && !wakeLock.isHeld()) {
                // Capped at ten minutes (600000 ms), so a request that never finishes cannot keep
                // the CPU awake for good.
                wakeLock.acquire(10 * 60 * 1000L);
            }
        }
    }

    /**
     * Sends a response (to a requester) related to the this anti-theft
     * request. Sets this as the listener of the response sending.
     */
    final void sendResponse(String response, long time, ATCommand command) {
        this.command = command;
        // A non-empty security code means the reply carries the registration id and the time,
        // version and code header before the response text.
        boolean needsRegIdResponse = securityCode != null && securityCode.length() > 0;
        if (needsRegIdResponse) {
            // The message includes a prefix and a body
            // Prefix is a registration, and the body is the original response
            FsmsUpdateInformation fsmsInfo = FsmsUpdateInformation.getInstance(MobileSecurityApplication.getAppContext());
            String registrationId = fsmsInfo.getValue(24);
            StringBuilderWithDelimiter sb = new StringBuilderWithDelimiter();
            String messageBody = buildMessage(time);
            sb.append2(registrationId);
            // Null or empty parts are skipped by append2, so a null response or a null
            // buildMessage result adds no empty field.
            sb.append2(messageBody).append2(response);
            this.message = sb.toString();
        } else {
            this.message = response;
        }
        // With no address or nothing to send, the command still gets a result so the request is
        // finished and the wake lock released.
        if (responseAddress != null && responseAddress.length() > 0 &&
                message != null && message.length() > 0) {
            RequestResponser responseTask = new RequestResponser(responseAddress, this.message, this);
            // The send is posted with or without a security code; the reply finishes the command.
            responseTask.handler.removeCallbacks(responseTask.sendTask);
            responseTask.handler.postDelayed(responseTask.sendTask, 0);
        } else {
            if (this.command != null) {
                this.command.sendResult(true);
            } else {
                finish(false);
            }
        }
        // Shows a notification when not signed in to safe digi parenting
        if (command != null && command.getRequestType() == 5) {
            ApplicationSettings appSettings = ApplicationSettings.loadCache();
            boolean show = !appSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
            if (show) {
                final NotificationHelper nh = new NotificationHelper(MobileSecurityApplication.getAppContext());
                nh.showNotification(-42);
            }
        }
    }

    @Override
    public final void onResponseSent(RequestResponser task) {
        if (task != null) {
            // Clears any pending callbacks of the sending task.
            task.handler.removeCallbacksAndMessages(null);
        }
        if (this.command != null) {
            this.command.sendResult(true);
        } else {
            finish(false);
        }
    }

    /**
     * Finishes the request that is passed to a listener. Depending on the
     * given flag the request is marked either as executed or discarded.
     */
    final void finish(boolean executed) {
        Object[] arg = {timestamp, executed};
        if (listener != null) {
            listener.onRequestDone(timestamp, executed);
        } else if (!executed) {
            RemoteATDatabase remoteATDatabase = RemoteATDatabase.getInstance();
            remoteATDatabase.deleteRequest(timestamp);
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Creates a message from the given time in GMT, the phone software
     * version and the security code.
     */
    @SuppressLint("DefaultLocale")
    final String buildMessage(long timeInMillis) {
        FsmsUpdateInformation fsmsInfo = FsmsUpdateInformation.getInstance(MobileSecurityApplication.getAppContext());
        String phoneSoftwareVersion = fsmsInfo.getVersion();
        String rv = null;
        // Returns null without a version; the delimiter builder then leaves this part out.
        if (phoneSoftwareVersion == null || phoneSoftwareVersion.length() == 0) {
            return rv;
        }

        Calendar utcCal = Calendar.getInstance();
        utcCal.setTimeInMillis(timeInMillis);
        // Setting the zone after the time keeps the instant and makes the fields below GMT.
        utcCal.setTimeZone(TimeZone.getTimeZone("GMT"));
        int year = utcCal.get(Calendar.YEAR);
        int month = utcCal.get(Calendar.MONTH) + 1;  // 0-11 -> 1-12
        int date = utcCal.get(Calendar.DAY_OF_MONTH);
        int hour = utcCal.get(Calendar.HOUR_OF_DAY);
        int minute = utcCal.get(Calendar.MINUTE);
        int second = utcCal.get(Calendar.SECOND);
        rv = String.format(messageFormat, year, month, date, hour, minute, second,
                                    phoneSoftwareVersion, securityCode);
        return rv;
    }

    /**
     * Joins only non-empty parts with ';', with no leading or trailing delimiter.
     */
    class StringBuilderWithDelimiter {
        private final char delimiter = ';';
        private ATCommandRequest owner = ATCommandRequest.this;
        private final StringBuilder sb;

        public StringBuilderWithDelimiter() {
            sb = new StringBuilder();
        }

        public final StringBuilderWithDelimiter append2(String content) {
            if (content != null && content.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(delimiter);
                }
                sb.append(content);
            }
            return this;
        }

        @Override
        public String toString() {
            return sb.toString();
        }
    }

}
