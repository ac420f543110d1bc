/*
 * Builds the intents and pending intents that open app screens, keyed by a negative command code,
 * and implements the remote anti-theft commands. createIntent maps each code to a target, mostly
 * MainActivity with a boolean extra naming the view. Codes it does not list fall back to the
 * launcher intent. createPendingIntent wraps the result as a service pending intent for -18 and an
 * activity pending intent otherwise. The command methods read the reply label from
 * FsmsUpdateInformation and mark the AntiTheftController singleton as initialized. They then
 * either delegate to its controllers or start RemoteATService with an action and extras for admin
 * id, reply address and lock key.
 */
package app.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.BackgroundRestrictionWarningActivity;
import com.telteno.ms.ui.EulaUpdatedActivity;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.SafeLoginRequiredActivity;
import com.telteno.ms.ui.SidegradePromoActivity;
import com.telteno.promotionmessage.PromotionService;

public final class RemoteCommandHandler implements RemoteCommands {
	/**
	 * Stays null when the no-argument constructor is used; the command methods read it, so they
	 * need the context constructor.
	 */
	private Context context;

	public RemoteCommandHandler() {
	}

	/**
	 * Returns null for a null context. The code is also used as the request code, so different
	 * codes give separate pending intents.
	 */
	public static PendingIntent createPendingIntent(final Context context, final int n, final Object... array) {
		PendingIntent pendingIntent;
		if (context == null) {
			pendingIntent = null;
		} else {
			final Intent intent = createIntent(context, n, array);
			// Code -18 targets PromotionService, so it needs a service pending intent rather than
			// an activity one.
			if (n == -18) {
				pendingIntent = PendingIntent.getService(context, n, intent, 134217728);
			} else {
				pendingIntent = PendingIntent.getActivity(context, n, intent, 268435456);
			}
		}
		return pendingIntent;
	}

	/**
	 * The varargs carry arguments for some codes: -48 takes a message and a Bundle, -40 a key
	 * string, -23 an extra name, and -18 reads its launch URL from index 1. A null context gives
	 * null.
	 */
	public static Intent createIntent(final Context context, final int n, final Object... array) {
		Intent intent;
		if (context == null) {
			intent = null;
		} else {
			switch (n) {
				// Any code not listed below, including zero and positive values, opens the
				// launcher-style main intent.
				default: {
					intent = createMainIntent(context);
					break;
				}
				case -52: {
					intent = new Intent(context, BackgroundRestrictionWarningActivity.class);
					intent.addFlags(335544320);
					break;
				}
				case -51: {
					intent = new Intent(context, EulaUpdatedActivity.class);
					intent.addFlags(335544320);
					break;
				}
				case -50: {
					intent = createSidegradeIntent(context);
					break;
				}
				case -49: {
					intent = new Intent(context, SafeLoginRequiredActivity.class);
					intent.addFlags(335544320);
					break;
				}
				case -48: {
					intent = createPushIntent(context, array);
					break;
				}
				case -46: {
					intent = createMainIntentWithExtra(context, "intent_show_stats");
					break;
				}
				case -45: {
					intent = createMainIntentWithExtra(context, "intent_show_pc");
					break;
				}
				case -44: {
					intent = createMainIntentWithExtra(context, "intent_show_sb");
					break;
				}
				// These codes get a bare intent with no component or action.
				case -41:
				case -14:
				case -13: {
					intent = new Intent();
					break;
				}
				case -40: {
					intent = createUpdateHelperIntent(context, array);
					break;
				}
				case -32: {
					intent = createMainIntentWithExtra(context, "intent_purchase_success");
					break;
				}
				case -31: {
					intent = createMainIntentWithExtra(context, "intent_purchase_error");
					break;
				}
				case -29: {
					intent = createMainIntentWithExtra(context, "intent_show_finder");
					break;
				}
				case -27: {
					intent = createMainIntentWithExtra(context, "intent_start_scanning");
					break;
				}
				case -24:
				case -9:
				case -6: {
					intent = createMainIntentWithExtra(context, "intent_scanning_ongoing");
					break;
				}
				case -23: {
					// The varargs are passed through as they are, so their first element becomes
					// the extra name; an empty array adds no extra.
					intent = createMainIntentWithExtra(context, array);
					break;
				}
				case -18: {
					intent = new Intent(context, PromotionService.class);
					// Reads index 1, so this code needs at least two arguments; fewer throw
					// ArrayIndexOutOfBoundsException.
					intent.putExtra("com.telteno.promotionmessage.notify.launchUrl", (String) array[1]);
					break;
				}
				case -20:
				case -2: {
					intent = createHomeIntent(context);
					break;
				}
				case -5: {
					intent = createMainIntentWithExtra(context, "intent_show_infections");
					break;
				}
				// Both codes open MainActivity marked as a software update.
				case -3:
				case -4: {
					intent = new Intent(context, MainActivity.class);
					intent.putExtra("intent_UpdaterParameterIsSWUpdate", true);
					break;
				}
			}
		}
		return intent;
	}

	private static Intent createMainIntent(final Context context) {
		final Intent intent = new Intent(context, MainActivity.class);
		intent.setAction("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.LAUNCHER");
		intent.addFlags(268435456);
		return intent;
	}

	/**
	 * Sets the extra named by the first argument to true; further arguments are ignored.
	 */
	private static Intent createMainIntentWithExtra(final Context context, final Object... array) {
		final Intent intent = new Intent(context, MainActivity.class);
		intent.setAction("android.intent.action.MAIN");
		intent.addFlags(67108864);
		if (array.length > 0) {
			intent.putExtra((String) array[0], true);
		}
		return intent;
	}

	/**
	 * Picks the upgrade view when AppEnvironment.isLicenceUsable accepts the built licence info
	 * and effective state, and the home view otherwise.
	 */
	public static Intent createHomeIntent(final Context context) {
		final LicenseManager instance = LicenseManager.getInstance();
		final LicenceInfo buildStatusInfo = instance.buildStatusInfo();
		AppEnvironment.getInstance();
		final String s = AppEnvironment.isLicenceUsable(buildStatusInfo, instance.getEffectiveState()) ?
				"intent_show_upgrade_view" :
				"intent_show_home";
		final Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra(s, true);
		intent.setFlags(67108864);
		return intent;
	}

	/**
	 * The first argument must be a String; any other type throws ClassCastException.
	 */
	private static Intent createUpdateHelperIntent(final Context context, final Object... array) {
		final Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("intent_forward_to_update_helper", true);
		intent.putExtra("updatehelper.subscription_key_change", (String) array[0]);
		intent.putExtra("updatehelper.activation_type", 12);
		intent.putExtra("updatehelper.display_error_if_update_failed", true);
		intent.setFlags(67108864);
		return intent;
	}

	/**
	 * The first argument must be a PushNotificationMessage. The Bundle at index 1 is read only for
	 * messages that are not of type nagging. In both branches the message is attached under the
	 * tracking extra.
	 */
	private static Intent createPushIntent(final Context context, final Object... array) {
		final PushNotificationMessage pushNotificationMessage = (PushNotificationMessage) array[0];
		Intent intent;
		if (pushNotificationMessage.type == PushNotificationMessage.Type.NAGGING) {
			intent = createMainIntentWithExtra(context, "intent_show_upgrade_view");
		} else {
			intent = createMainIntentWithExtra(context, "intent_show_push_dialog");
			intent.putExtra("intent_push_dialog_data", (Bundle) array[1]);
		}
		intent.putExtra("intent_track_push_notification_tap", pushNotificationMessage);
		return intent;
	}

	private static Intent createSidegradeIntent(final Context context) {
		final Intent intent = new Intent(context, SidegradePromoActivity.class);
		// The later button is hidden only when the service state is Undefined; in every other
		// state the extra is left unset.
		if (LicenseManager.getInstance().updateInfo.getServiceState() == ServiceState.Undefined) {
			intent.putExtra("com.telteno.EXTRA_SHOULD_SHOW_LATER_BUTTON", false);
		}
		intent.addFlags(335544320);
		return intent;
	}

	public RemoteCommandHandler(final Context context) {
		this.context = context;
	}

	@Override
	public final void sendWipeCommand(final String adminId, final String lockKey) {
		final String label = FsmsUpdateInformation.getInstance(this.context).getLabel();
		final AntiTheftController instance = AntiTheftController.getInstance();
		instance.initialized = true;
		instance.getDeviceController().sendWipeCommand(label, adminId, lockKey);
	}

	@Override
	public final void lockDevice(final String adminId, final String lockKey) {
		final FsmsUpdateInformation updateInformation = FsmsUpdateInformation.getInstance(this.context);
		final String label = updateInformation.getLabel();
		final AntiTheftController controller = AntiTheftController.getInstance();
		String key = updateInformation.getVersion();
		// The version string supplies the lock key only when the current password is not
		// sufficient and the string is exactly 12 characters; its last five characters are then
		// used, for example "ABCDEFGHIJKL" gives "HIJKL". Otherwise the caller's lockKey is used.
		if (!controller.getSettingsNotifier().isSufficientPassword() && key != null && key.length() == 12) {
			key = key.substring(7, 12);
		} else {
			key = lockKey;
		}
		controller.initialized = true;
		final RemoteCommandSender settingsNotifier = controller.getSettingsNotifier();
		final Intent intent = new Intent(settingsNotifier.context, RemoteATService.class);
		intent.setAction("com.telteno.ms.remote.at.LOCK");
		intent.putExtra("extra.at.reply.addr", label);
		intent.putExtra("extra.at.admin.id", adminId);
		intent.putExtra("extra.at.lock.key", key);
		ServiceLauncher.startService(settingsNotifier.context, intent);
	}

	@Override
	public final void resetDevice(final String adminId) {
		final String label = FsmsUpdateInformation.getInstance(this.context).getLabel();
		AntiTheftController.getInstance().initialized = true;
		// Reset carries no lock key, only the reply address and admin id.
		final Intent intent = new Intent(this.context, RemoteATService.class);
		intent.setAction("com.telteno.ms.remote.at.RESET");
		intent.putExtra("extra.at.reply.addr", label);
		intent.putExtra("extra.at.admin.id", adminId);
		ServiceLauncher.startService(this.context, intent);
	}

	@Override
	public final void locateDevice(final String adminId) {
		final String label = FsmsUpdateInformation.getInstance(this.context).getLabel();
		final AntiTheftController instance = AntiTheftController.getInstance();
		instance.initialized = true;
		// The checker is built only to supply the context used to start the service.
		final DeviceCodeChecker deviceCodeChecker = new DeviceCodeChecker(instance.appContext);
		final Intent intent = new Intent(deviceCodeChecker.context, RemoteATService.class);
		intent.setAction("com.telteno.ms.remote.at.LOCATE");
		intent.putExtra("extra.at.reply.addr", label);
		intent.putExtra("extra.at.admin.id", adminId);
		ServiceLauncher.startService(deviceCodeChecker.context, intent);
	}

	@Override
	public final void sendAlarm(final String adminId, final String argument) {
		final String label = FsmsUpdateInformation.getInstance(this.context).getLabel();
		final AntiTheftController instance = AntiTheftController.getInstance();
		instance.initialized = true;
		// The alarm goes through the lock manager, with the label as reply address and the
		// caller's argument passed through.
		instance.getLockManager().sendAlarm(label, adminId, "-1", argument);
	}
}
