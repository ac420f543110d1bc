/*
 * Stand-in for Google Play services' SmsRetrieverClient (see SmsRetriever): starting the retriever
 * always succeeds and makes the app wait for the next message handed to SmsRetriever.
 */
package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public final class SmsRetrieverClient {
    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> startSmsRetriever() {
        synchronized (SmsRetriever.class) {
            SmsRetriever.waiting = context;
        }
        return Task.forResult(null);
    }
}
