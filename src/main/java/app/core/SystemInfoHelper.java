/*
 * Bundles package-manager and system-service queries, and also acts as an anti-theft policy with
 * an enabled flag and a wipe command. The static helpers stand alone: component enabled checks,
 * top-task lookup, filtering resolve results to system apps, resolving an intent while skipping
 * chooser activities, and running-service lookup. Further helpers check Play services with a
 * fix-it dialog, report standby and battery telemetry, and test declared permissions. The instance
 * part keeps the context passed at construction. Its enabled flag is read and written under the
 * instance lock, and sendWipeCommand starts RemoteATService with the wipe action.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.cyberior.R;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class SystemInfoHelper implements AntiTheftPolicy {
	private boolean enabled;

	public SystemInfoHelper() {
	}

	/**
	 * Looks the component up as a receiver, then an activity, then a service, and finally among
	 * the content providers. The first lookup that succeeds decides the result.
	 */
	public static boolean isComponentEnabled(final Context context, final PackageManager packageManager, final ComponentName componentName) {
		try {
			return packageManager.getReceiverInfo(componentName, 0).enabled;
		} catch (PackageManager.NameNotFoundException ex) {
			try {
				return packageManager.getActivityInfo(componentName, 0).enabled;
			} catch (PackageManager.NameNotFoundException activityNotFound) {
				try {
					return packageManager.getServiceInfo(componentName, 0).enabled;
				} catch (PackageManager.NameNotFoundException serviceNotFound) {
					// The first argument is a process name, so this covers providers running in
					// the default process and in the ":web" process, matched below by class name.
					// A name found nowhere gives false.
					final List<ProviderInfo> queryContentProviders = packageManager.queryContentProviders(
							context.getPackageName(), context
									.getApplicationInfo().uid,
							0);
					final List<ProviderInfo> webContentProviders = packageManager.queryContentProviders(
							context.getPackageName() + ":web", context
									.getApplicationInfo().uid,
							0);
					final ArrayList<ProviderInfo> list = new ArrayList<ProviderInfo>();
					if (queryContentProviders != null) {
						list.addAll(queryContentProviders);
					}
					if (webContentProviders != null) {
						list.addAll(webContentProviders);
					}
					if (!list.isEmpty()) {
						for (final ProviderInfo providerInfo : list) {
							if (providerInfo.name.equals(componentName.getClassName())) {
								return providerInfo.enabled;
							}
						}
					}
					(new Object[1])[0] = componentName.getClassName();
					return false;
				}
			}
		}
	}

	public static ComponentName getTopComponent(final Context context) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);



		// An empty task list makes get(0) throw, and nothing here catches it.
		final String packageName = ((ActivityManager.RunningTaskInfo) activityManager.getRunningTasks(1).get(0)).topActivity.getPackageName();






		final String className = ((ActivityManager.RunningTaskInfo) activityManager.getRunningTasks(1).get(0)).topActivity.getClassName();
		if (packageName != null && className != null) {
			return new ComponentName(packageName, className);
		}
		return null;
	}

	/**
	 * Keeps only resolved activities from system apps or updated system apps. Packages that
	 * cannot be found are skipped. Returns null rather than an empty list when nothing matches.
	 */
	public static List<ComponentName> getSystemComponents(final PackageManager packageManager, final List<ResolveInfo> list) {
		// A package is kept if it has either system flag; for example, a user-installed app with
		// neither flag is skipped.
		final ArrayList<ComponentName> components = new ArrayList<ComponentName>();
		for (final ResolveInfo resolveInfo : list) {
			final String packageName = resolveInfo.activityInfo.packageName;
			try {
				final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
				if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0x0 && (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0x0) {
					continue;
				}
				components.add(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
			} catch (PackageManager.NameNotFoundException ex) {
			}
		}
		return (components.size() > 0) ? components : null;
	}

	/**
	 * Returns the default activity for the intent, or null when the match is the platform
	 * ResolverActivity or the vendor resolver named below, because then no single app was chosen.
	 */
	public static ResolveInfo resolveNonResolverActivity(final Context context, final Intent intent) {
		try {
			ResolveInfo result = null;
			final ResolveInfo resolveActivity = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resolveActivity != null) {
				final PackageItemInfo activityInfo = resolveActivity.activityInfo;
				// Compared after lowercasing with Locale.US, so the result does not depend on the
				// device locale.
				if (!activityInfo.name.toLowerCase(Locale.US).equals("com.huawei.android.internal.app.hwresolveractivity")) {
					final String name = activityInfo.name;
					// Found by reflection; a ClassNotFoundException is rethrown unchecked by
					// sneakyThrow.
					final Class<?> resolverActivityClass = Class.forName("com.android.internal.app.ResolverActivity");
					Intrinsics.checkNotNullExpressionValue(resolverActivityClass, "resolverActivityClass");
					final String resolverName = resolverActivityClass.getName();
					Intrinsics.checkNotNullExpressionValue(resolverName, "resolverActivityClass.name");
					if (!name.equals(resolverName)) {
						result = resolveActivity;
					}
				}
			}
			return result;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public static boolean isServiceRunning(final Context context, final Class<?> clazz) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			// Asks for all running services and compares fully qualified class names, so a class
			// with the same simple name in another package does not match.
			final Iterator<ActivityManager.RunningServiceInfo> iterator = activityManager.getRunningServices(Integer.MAX_VALUE).iterator();
			while (iterator.hasNext()) {
				if (clazz.getName().equals(iterator.next().service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}



	/**
	 * Any nonzero status shows the matching dialog and returns false, so the caller should not go
	 * on.
	 */
	public static boolean checkPlayServices(final Activity activity) {
		final int checkAvailability = getPlayServicesStatus(activity);
		if (checkAvailability != 0) {
			createPlayServicesDialog(activity, checkAvailability).show();
			return false;
		}
		return true;
	}

	/**
	 * The status codes of Play services' ConnectionResult: 0 available, 1 missing, 3 disabled.
	 */
	public static int getPlayServicesStatus(final Context context) {
		try {
			final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
			return applicationInfo.enabled ? 0 : 3;
		} catch (PackageManager.NameNotFoundException ex) {
			return 1;
		}
	}

	/**
	 * A missing Play services opens its store page, a disabled one its app settings.
	 */
	private static AlertDialog createPlayServicesDialog(final Activity activity, final int status) {
		final Intent resolution;
		if (status == 3) {
			resolution = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "com.google.android.gms", null));
		} else {
			resolution = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
		}
		return new AlertDialog.Builder(activity)
				.setMessage(status == 3 ? R.string.play_services_disabled_text : R.string.play_services_missing_text)
				.setPositiveButton(status == 3 ? R.string.play_services_enable_button : R.string.play_services_install_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						try {
							// If no activity can handle the store or settings intent, the click
							// simply does nothing.
							activity.startActivity(resolution);
						} catch (ActivityNotFoundException ex) {
						}
					}
				})
				.create();
	}

	@TargetApi(28)
	public static void trackAppStandby(final Context context, final String s) {
		boolean isLowRamDevice = false;
		// Below API 28 the whole body is skipped and nothing is tracked.
		if (Build.VERSION.SDK_INT >= 28) {
			final UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
			final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			final BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
			try {
				if (Build.VERSION.SDK_INT >= 28) {
					isLowRamDevice = CacheMigrator.isLowRamDevice((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
				}
				Intrinsics.checkNotNullParameter(usageStatsManager, "$receiver");
				Number bucket;
				if (Build.VERSION.SDK_INT >= 28) {
					// Read through reflection. A result that is not an Integer becomes null, and
					// then intValue throws a NullPointerException. The catch below swallows it, so
					// no event is sent.
					final Object result = usageStatsManager.getClass().getMethod("getAppStandbyBucket").invoke(usageStatsManager);
					bucket = (Integer) (!(result instanceof Integer) ? null : result);
				} else {
					bucket = 0;
				}
				final int standbyBucket = bucket.intValue();
				final boolean powerSaveMode = powerManager.isPowerSaveMode();
				final boolean deviceIdleMode = powerManager.isDeviceIdleMode();
				final boolean interactive = powerManager.isInteractive();
				// Checks a fixed package name, not the one taken from the context.
				final boolean ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations("com.telteno.ms.cyberior");
				// The remaining charge in percent.
				final int batteryCapacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
				// All readings go in one tracking call together with the caller's label s. An
				// exception anywhere in the try drops the event.
				TrackingHelper.getInstance().track(70, isLowRamDevice, standbyBucket, powerSaveMode, deviceIdleMode,
						interactive, batteryCapacity, ignoringBatteryOptimizations, s);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns true only if the package declares the permission (compared case-insensitively),
	 * whether or not it was granted. An unknown package gives false.
	 */
	public static boolean hasPermission(final Context context, final String packageName, final String permission) {
		final PackageManager packageManager = context.getPackageManager();
		try {
			final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			// requestedPermissions is null when the package declares none.
			if (packageInfo.requestedPermissions != null) {
				final String[] requestedPermissions = packageInfo.requestedPermissions;
				for (int length = requestedPermissions.length, i = 0; i < length; ++i) {
					if (requestedPermissions[i].equalsIgnoreCase(permission)) {
						return true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException ex) {
		}
		return false;
	}

	private Context context;

	public SystemInfoHelper(final Context context) {
		// The policy starts disabled.
		this.enabled = false;
		this.context = context;
	}

	@Override
	public final synchronized boolean getEnabled() {
		return this.enabled;
	}

	@Override
	public final synchronized void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public final void sendWipeCommand(final String replyAddress, final String adminId, final String lockKey) {
		final Intent intent = new Intent(this.context, RemoteATService.class);
		intent.setAction("com.telteno.ms.remote.at.WIPE");
		intent.putExtra("extra.at.reply.addr", replyAddress);
		intent.putExtra("extra.at.admin.id", adminId);
		intent.putExtra("extra.at.lock.key", lockKey);
		ServiceLauncher.startService(this.context, intent);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original throwable is rethrown unchanged.
		// The RuntimeException return type lets callers write "throw sneakyThrow(t)" and meet
		// Java's definite-return rules.
		throw (T) thrown;
	}
}
