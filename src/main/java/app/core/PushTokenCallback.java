package app.core;

/**
 * Registers the push token once it arrives, forced when the start-up task was.
 */
final class PushTokenCallback implements ResultListener<String> {
    private StartupTask task;

    PushTokenCallback(StartupTask startupTask) {
        this.task = startupTask;
    }

    @Override
    public final void onSuccess(String token) {
        ProtectionManager.registerPushToken(this.task.forced, token);
    }
}
