/*
 * Chooses between startForegroundService and startService by API level; launch is a plain alias of
 * startService.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts the services that put themselves in the foreground (RemoteATService); from API 26 such a
 * start must be a foreground-service start.
 */
public final class ServiceLauncher {
	private ServiceLauncher() {
	}

	public static ComponentName startService(final Context context, final Intent intent) {
		if (Build.VERSION.SDK_INT >= 26) {
			// A service started this way must call startForeground shortly after, or the system
			// stops it with an error.
			return context.startForegroundService(intent);
		}
		return context.startService(intent);
	}

	public static ComponentName launch(final Context context, final Intent intent) {
		return startService(context, intent);
	}
}
