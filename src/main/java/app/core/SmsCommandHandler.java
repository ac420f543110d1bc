/*
 * A lazily created singleton filter that recognises SMS remote commands when resources enable the
 * finder or parental-control feature. handleMessage wraps the identity in ClientInfo, trims its
 * sdkName to get the message body and passes it to SmsCommandParser. Any match is tracked with a
 * label and reported as handled by returning true.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.tracking.TrackingHelper;

import java.util.Locale;

public final class SmsCommandHandler implements PermissionChecker {

    private static SmsCommandHandler mInstance = null;

    public static SmsCommandHandler getInstance() {
        if (mInstance == null) {
            mInstance = new SmsCommandHandler();
        }
        return mInstance;
    }

    private SmsCommandHandler() {
    }

    @Override
    public final boolean handleMessage(Context context, String identity) {
        ClientInfo clientInfo = new ClientInfo(identity);
        String body;
        boolean isFinder = context.getResources().getBoolean(ProtectionFeature.FINDER.primaryResId)
                || context.getResources().getBoolean(ProtectionFeature.FINDER.secondaryResId);
        boolean isParental = context.getResources().getBoolean(ProtectionFeature.PARENTAL_CONTROL.primaryResId)
                || context.getResources().getBoolean(ProtectionFeature.PARENTAL_CONTROL.secondaryResId);

        // With both features off, nothing is handled and false is returned.
        if (!isFinder && !isParental) {
            return false;
        } else {
            body = clientInfo.sdkName.trim();
            if (!TextUtils.isEmpty(body)) {
                String matchedCommand = SmsCommandParser.parse(context, body, 3);
                String cmdLabel = "";

                // Example: a parsed "lock#" upper-cases to "LOCK#" and is tracked as "lock". A
                // command outside the five listed is still tracked, with an empty label, and still
                // returns true.
                if (!TextUtils.isEmpty(matchedCommand)) {
                    if (matchedCommand.toUpperCase(Locale.US).equals("LOCA#")) {
                        cmdLabel = "locate";
                    } else if (matchedCommand.toUpperCase(Locale.US).equals("LOCK#")) {
                        cmdLabel = "lock";
                    } else if (matchedCommand.toUpperCase(Locale.US).equals("WIPE#")) {
                        cmdLabel = "wipe";
                    } else if (matchedCommand.toUpperCase(Locale.US).equals("OPEN#")) {
                        cmdLabel = "reset";
                    } else if (matchedCommand.toUpperCase(Locale.US).equals("ALRM#")) {
                        cmdLabel = "alarm";
                    }
                    TrackingHelper.getInstance().track(18, "admin_IP", cmdLabel);
                    return true;
                }
            }
        }
        return false;
    }
}
