/*
 * Stand-in for Google Play services' SMS Retriever API (play-services-auth-api-phone needs AndroidX
 * and the Play services app, neither of which this app has). A started retriever answers with no
 * message unless a test hands it one with deliverMessage: the message then reaches the app that
 * started the retriever as the SMS_RETRIEVED_ACTION broadcast, as Play services would send it.
 */
package com.google.android.gms.auth.api.phone;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public final class SmsRetriever {
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    /** Status of the broadcast, a Status whose code is SUCCESS when a message arrived. */
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";

    /** The app whose retriever waits for a message; null while none waits. */
    static Context waiting;

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient(context);
    }

    /**
     * Hands a received message to the waiting retriever. Returns false, and sends nothing, while
     * no retriever waits; a retriever takes one message and then stops waiting.
     */
    public static synchronized boolean deliverMessage(String message) {
        // Any text is passed on and a retriever waits without end, unlike Play services, which
        // pass only a message holding the app's hash and broadcast a TIMEOUT status after a time
        // limit.
        if (waiting == null) {
            return false;
        }
        Intent intent = new Intent(SMS_RETRIEVED_ACTION);
        intent.setPackage(waiting.getPackageName());
        intent.putExtra(EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        intent.putExtra(EXTRA_SMS_MESSAGE, message);
        // Play services hold the SEND permission that the app's receiver asks of its sender.
        waiting.sendBroadcast(intent, "com.google.android.gms.auth.api.phone.permission.SEND");
        waiting = null;
        return true;
    }
}
