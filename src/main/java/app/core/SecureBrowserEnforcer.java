/*
 * Redirects browser launches to the app's own BrowserActivity. The constructor caches the
 * activities that resolve a browsable http VIEW intent and registers a receiver that re-queries
 * them when a package is added, replaced or removed. enforce takes a task whose top component
 * belongs to a cached browser or has the search app's gsa class prefix. It kills that package's
 * background processes, sends the user to the home screen and starts BrowserActivity with the
 * original intent plus an "enforced" extra. notifyListener reports the package through
 * onPackageKilled, and getPendingTask always returns null.
 */
package app.core;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

import com.telteno.activitymonitor.TaskInfo;
import com.telteno.browser.BrowserActivity;
import com.telteno.ms.ui.toasts.FsmsToastSecureBrowserEnforcement;

import java.util.List;

public final class SecureBrowserEnforcer implements TaskInterceptor {

	private final String ownPackageName;
	private final ActivityManager activityManager;
	final Context appContext;
	/**
	 * Set after the first enforcement toast and cleared when one of the app's own components comes
	 * to the front, so the toast shows again after the user returns to the app.
	 */
	private boolean toastShown = false;
	BroadcastReceiver packageReceiver;
	List<ResolveInfo> browserActivities;
	
	public SecureBrowserEnforcer(Context ctx) {
		super();
		this.appContext  = ctx.getApplicationContext();
		this.browserActivities = queryBrowsers(appContext);
		
		this.packageReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context ctx, Intent intent) {
				synchronized (SecureBrowserEnforcer.this.browserActivities) {
					// The list is rebuilt on every package change, so newly installed browsers are
					// recognised and removed ones are dropped.
					SecureBrowserEnforcer.this.browserActivities = queryBrowsers(ctx);
				}
			}
		};
		
		IntentFilter packageFilter = new IntentFilter();
		
		// Package broadcasts carry a package: data URI, so without this scheme the filter would
		// match none of them.
		packageFilter.addDataScheme("package");
		packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
		packageFilter.addAction("android.intent.action.PACKAGE_REPLACED");
		packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		
		appContext.registerReceiver(this.packageReceiver, packageFilter);
		
		this.activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		this.ownPackageName = appContext.getPackageName();
	}
	
	@Override
	public final boolean enforce(TaskInfo task) {
		Context ctx = this.appContext;
		
		// Search app activities with the gsa class prefix are treated as browsers even when they
		// are not in the queried list.
		final boolean googleSearchOverlay = task.topActivity.getPackageName().equals("com.google.android.googlequicksearchbox")
			&& task.topActivity.getClassName().startsWith("com.google.android.apps.gsa.");
		
		if (!isAllowedComponent(task.topActivity) && !googleSearchOverlay)
			return false;
		
		String packageName = task.topActivity.getPackageName();
		((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(packageName);
		
		try {
			// The home screen is started first so the browser opens on top of it; if home cannot
			// be started, the error is ignored and the redirect still happens.
			Intent launcher = new Intent(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_HOME);
			launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			ctx.startActivity(launcher);
		} catch (SecurityException e) {
			// The home screen could not be started; the browser is opened anyway
		} catch (ActivityNotFoundException e) {
			// As above
		}
		
		final Intent browserIntent;
		
		if (task.intent == null) {
			browserIntent = new Intent("android.intent.action.VIEW");
			browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		} else {
			// Copying the intercepted intent keeps its data, such as the URL, while setComponent
			// below retargets it to BrowserActivity.
			browserIntent = new Intent(task.intent);
		}
		
		browserIntent.putExtra("enforced", true);
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		browserIntent.setComponent(new ComponentName(ctx, BrowserActivity.class));
		
		// Tasks flagged usedHomeButton are relaunched through a PendingIntent rather than a direct
		// startActivity.
		if (task.usedHomeButton) {
			// Launch the browser through a pending intent
			PendingIntent pendingOverridden = PendingIntent.getActivity(ctx, 0, browserIntent, 0);
			
			try {
				pendingOverridden.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		} else {
			ctx.startActivity(browserIntent);
		}
		
		// Shows the toast only once until an own-package component resets toastShown in
		// isAllowedComponent.
		if (toastShown == false) {
			new FsmsToastSecureBrowserEnforcement(appContext).show();
			toastShown = true;
		}
		return true;
	}
	
	@Override
	public final TaskInfo getPendingTask(boolean force) {
		return null;
	}
	
	@Override
	public final void notifyListener(ActivityInterceptionListener listener, TaskInfo task) {
		try {
			listener.onPackageKilled(task.topActivity.getPackageName());
		} catch (RemoteException e) {
		}
	}
	
	private boolean isAllowedComponent(ComponentName component) {
		// A null component never matches, so enforce ignores such a task unless it matches the
		// search-app check.
		if(component == null)
			return false;
		// own components are never intercepted; the toast may be shown again afterwards
		if (ownPackageName.equals(component.getPackageName())) {
			toastShown = false;
			return false;
		}
		
		synchronized (browserActivities) {
			for (ResolveInfo b : browserActivities) {
				// A match on either the package name or the activity class name is enough, so any
				// activity of a browser package counts.
				if (b.activityInfo.packageName.equals(component.getPackageName()) || b.activityInfo.name.equals(component.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static List<ResolveInfo> queryBrowsers(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse("http://www.site.example"));
		
		PackageManager pm = ctx.getPackageManager();
		
		// From API 23, MATCH_ALL also returns browsers that are not default handlers; earlier
		// releases use MATCH_DEFAULT_ONLY.
		int flags = Build.VERSION.SDK_INT >= 23 ? PackageManager.MATCH_ALL : PackageManager.MATCH_DEFAULT_ONLY;
		
		List<ResolveInfo> activities = pm.queryIntentActivities(intent, flags);
		return activities;
	}
}
