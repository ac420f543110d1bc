/*
 * Entry point for secondary processes that only makes sure the notification channels exist,
 * without overwriting settings the main process or the user already gave them.
 */
package app.core;

import android.content.Context;

/**
 * Start of a process other than the main one (the in-app browser runs in ":web"). The main process
 * runs MobileSecurityApplication.initialize instead; here only what such a process can show needs
 * to be ready, which is its notification channels.
 */
public final class ProcessBootstrap {

    private ProcessBootstrap() {
    }

    public static void start(Context context) {
        // Without force: channels created by the main process keep their settings.
        NotificationHelper.createNotificationChannels(context, false);
    }
}
