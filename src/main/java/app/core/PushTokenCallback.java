package app.core;

/**
 * Logs push registration with the token once it arrives, marked forced when the start-up task was.
 */
final class PushTokenCallback implements ResultListener<String> {
    private StartupTask task;

    PushTokenCallback(StartupTask startupTask) {
        this.task = startupTask;
    }

    @Override
    public final void onSuccess(String token) {
        ProtectionManager.logRegistration(this.task.forced, token);
    }
}
