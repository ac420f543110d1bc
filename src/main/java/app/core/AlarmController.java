/*
 * Implements AntiTheftCommands by turning each alarm request into an explicit Intent for the
 * anti-theft service class and starting it through ServiceLauncher, with the request's values as
 * extras. The lock request goes to the shared PresenceTracker instance instead. The only state is
 * the Context given at construction, used both to address and to start the service.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the alarm requests of the remote anti-theft commands to the anti-theft service and keeps
 * the lock flag of a remote reset.
 */
public final class AlarmController implements AntiTheftCommands {
	private final Context context;

	public AlarmController(final Context context) {
		this.context = context;
	}

	@Override
	public final void sendAlarm(final String replyAddress, final String adminId, final String lockKey, final String argument) {
		final Intent intent = new Intent();
		// The component is resolved in the Context's own package, and the action tells the service
		// which request this is; all four values are passed unchanged, nulls included.
		intent.setClassName(this.context, "com.telteno.ms.antitheft.RemoteATService");
		intent.setAction("com.telteno.ms.remote.at.ALARM");
		intent.putExtra("extra.at.reply.addr", replyAddress);
		intent.putExtra("extra.at.admin.id", adminId);
		intent.putExtra("extra.at.lock.key", lockKey);
		intent.putExtra("extra.at.extra", argument);
		ServiceLauncher.startService(this.context, intent);
	}

	/**
	 * The alarm is stopped through the service as an ALARM_OFF request: "0" repetitions stop it,
	 * "-2" stops it as a reset.
	 */
	@Override
	public final void setSdCardReceiverEnabled(final boolean reset) {
		final Intent intent = new Intent();
		intent.setClassName(this.context, "com.telteno.ms.antitheft.RemoteATService");
		intent.setAction("com.telteno.ms.remote.at.ALARM_OFF");
		// Only the argument extra is set here, so this request carries no reply address, admin id
		// or lock key.
		intent.putExtra("extra.at.extra", reset ? "-2" : "0");
		ServiceLauncher.startService(this.context, intent);
	}

	@Override
	public final void setLocked(final boolean locked) {
		// true marks the PresenceTracker pending and false clears it; no intent is sent for
		// locking.
		if (locked) {
			PresenceTracker.getInstance().setPending();
		} else {
			PresenceTracker.getInstance().clearPending();
		}
	}
}
