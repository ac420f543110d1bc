/*
 * Blocks launches of apps whose policy is not always-allow while the feature service runs, and
 * kills the processes of packages it has intercepted. notifyListener reports the task, records it
 * as pendingLaunch and adds its package to a kill set, then kills every package in the set.
 * killAndGoHome kills them all again, goes to the home screen and empties the set. isAllowed reads
 * the policy from the ProtectionManager feature store.
 */
package app.core;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.telteno.activitymonitor.TaskInfo;
import com.telteno.ms.accessibility.FsAccessibilityService;

import java.util.HashSet;
import java.util.Set;

public class BackgroundAppKiller extends BaseInterceptor {
	/**
	 * Latest intercepted launch; each notification replaces it.
	 */
	PendingLaunch pendingLaunch;
	private Set<String> killPackages = null;
	
	public BackgroundAppKiller(Context context) {
		super(context);
	}
	
	@Override
	public final void notifyListener(ActivityInterceptionListener listener, TaskInfo task) {
		// Holds the top activity's package, not the base activity's.
		String basePackageName = task.topActivity.getPackageName();
		try {
			pendingLaunch = new PendingLaunch(task.intent, basePackageName);
			listener.onTaskIntercepted(task);
		} catch (RemoteException e) {
			// Nothing to do
		}
		
		synchronized (this) {
			// Kill every package intercepted so far
			if (killPackages == null) {
				killPackages = new HashSet<String>();
			}
			// The set grows with each interception and only killAndGoHome empties it, so each call
			// kills every earlier package again.
			killPackages.add(basePackageName);
			for (String pkg : killPackages) {
				ActivityManager manager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				manager.killBackgroundProcesses(pkg);
			}
		}
	}
	
	final class PendingLaunch {
		String packageName;
		Intent intent;
		
		PendingLaunch(Intent intent, String packageName) {
			this.intent = intent;
			this.packageName = packageName;
		}
	};
	
	public final void killAndGoHome() {
		synchronized (this) {
			// Does nothing, not even going home, when no package was intercepted since the last
			// reset.
			if (killPackages != null && killPackages.size() > 0) {
				for (String pkg : killPackages) {
					ActivityManager manager = (ActivityManager) context
							.getSystemService(Context.ACTIVITY_SERVICE);
					manager.killBackgroundProcesses(pkg);
				}
				
				try {
					Intent homeIntent = new Intent(Intent.ACTION_MAIN);
					homeIntent.addCategory(Intent.CATEGORY_HOME);
					homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					context.startActivity(homeIntent);
				} catch (SecurityException e) {
					FsAccessibilityService.goHome();
				} catch (ActivityNotFoundException e) {
					FsAccessibilityService.goHome();
				}
				killPackages = null;
			}
		}
	}
	
	@Override
	protected boolean isAllowed(TaskInfo task) {
		boolean allowed = true;
		if (ProtectionManager.getInstance().getFeatureStore().isServiceRunning(context)) {
			String packageName = task.topActivity.getPackageName();
			AppControlSettings.AppPolicy policy = ProtectionManager.getInstance().getFeatureStore()
					.getPolicy(packageName, null);
			// Any policy other than AllowAlways, null included, blocks the task.
			if (policy != AppControlSettings.AppPolicy.AllowAlways) {
				allowed = false;
			}
		}
		
		return allowed;
	}
	
}
