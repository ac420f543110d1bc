/*
 * Decides whether a launched task may run and, when it may not, moves the user away from it.
 * isAllowed blocks a task only when its top activity matches an exemption list entry (the exact
 * component while the accessibility service is on, any entry of the same package otherwise) and
 * none of the escape cases applies: own package, an uninstall in progress, a remembered kill task,
 * or an active snooze. notifyListener records the reported task as pendingTask, which
 * dismissBlockedTask later uses to reopen the prior activity or go home. loadExemptions refills
 * the ExemptionLists from a bit mask, and isAllowed reads whatever it last filled.
 */
package app.core;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;
import android.view.inputmethod.InputMethod;

import com.telteno.activitymonitor.TaskInfo;
import com.telteno.common.PackageUtility;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.List;

public final class ActivityInterceptor extends BaseInterceptor {
	
	/**
	 * Shared snooze singleton; while snoozed, matching tasks are let through, and opening home or
	 * a regular app, or dismissing with no pending task, cancels it.
	 */
	final SnoozeTimer snoozeTimer;
	/**
	 * Last task handed to a listener; written by notifyListener and consumed by
	 * dismissBlockedTask, both under this object's lock.
	 */
	TaskInfo pendingTask = null;
	/**
	 * Task remembered while an uninstall runs without the accessibility service, so the next
	 * launch with the same top activity is let through once.
	 */
	private TaskInfo pendingKillTask = null;
	
	private final ExemptionLists exemptions;
	/**
	 * Last base package found to be an input method; a repeat launch of it skips the home and
	 * keyboard lookups.
	 */
	private String inputMethodPackage;
	/**
	 * When false, the settings-redirect path in isAllowed is reached only after a sign-in
	 * check. It is reset to false whenever settings is reopened from there.
	 */
	boolean settingsShown;
	
	public ActivityInterceptor(Context context) {
		super(context);
		this.snoozeTimer = SnoozeTimer.getInstance(context);
		this.exemptions = new ExemptionLists();
		settingsShown = false;
	}
	
	@Override
	public final void notifyListener(ActivityInterceptionListener listener, TaskInfo task) {
		try {
			// A RemoteException from the listener is ignored and the task is still recorded as
			// pending.
			listener.onActivityLaunched(task);
		} catch (RemoteException e) {
			// Nothing to do
		}
		
		synchronized (this) {
			pendingTask = task;
		}
	}
	
	public final void dismissBlockedTask() {
		synchronized (this) {
			boolean goHome = false;
			// With no pending task there is nothing to return to, so the call only cancels the
			// snooze in the else branch.
			if (pendingTask != null) {
				// Dismiss the blocking screen either by starting the previously
				// active activity (the one prior to the forbidden activity) if
				// it's possible, or go back to the home screen otherwise.
				if (pendingTask.topActivity.flattenToShortString().equals(pendingTask.baseActivity.flattenToShortString())
						|| pendingTask.intent == null) {
					// Go home if we don't have a previous activity to return to.
					goHome = true;
				} else {
					try {
						Intent settingsIntent;
						// For settings, open the app list or the main settings screen instead
						if (pendingTask.baseActivity.getPackageName().equals("com.android.settings")) {
							if (pendingTask.topActivity != null
									&& pendingTask.topActivity.getClassName()
											.equals(".applications.InstalledAppDetails")) {
								// An app info screen reopens as the app list; any other settings
								// screen reopens as the main settings page.
								settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
							} else {
								settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
							}
							settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_TASK_ON_HOME);
						} else {
							settingsIntent = pendingTask.intent;
							// Operator precedence makes this (flags & ~reorder & ~broughtToFront)
							// | (newTask | clearTop | resetTask), so the saved intent, which is
							// changed in place, relaunches the previous task from its root.
							settingsIntent.setFlags(settingsIntent.getFlags()
								& ~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT & ~Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
								| (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
						}
						context.startActivity(settingsIntent);
						// Short pause while still holding the lock; an InterruptedException lands
						// in the catch and is handled like a failed start.
						Thread.sleep(100);
					} catch (Exception e) {
						// The previous activity could not be started, so kill
						// the task's package and go home instead.
						ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
						manager.killBackgroundProcesses(pendingTask.baseActivity.getPackageName());
						
						goHome = true;
					}
				}
				
				// Cleared whether the return worked or fell back to home, so a second call takes
				// the snooze-cancel branch.
				pendingTask = null;
			} else {
				snoozeTimer.cancelSnooze();
			}
			
			if (goHome) {
				try {
					Intent homeIntent = new Intent(Intent.ACTION_MAIN);
					homeIntent.addCategory(Intent.CATEGORY_HOME);
					homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					context.startActivity(homeIntent);
				} catch (SecurityException e) {
					// When the home intent cannot be started, the accessibility service performs
					// the home action instead.
					FsAccessibilityService.goHome();
				} catch (ActivityNotFoundException e) {
					FsAccessibilityService.goHome();
				}
			}
		}
	}
	
	/**
	 * Bit 1 adds the lock-screen credential screens on top of what bit 2 adds; when neither bit is
	 * set all three lists stay empty. Example: baseControls 3 takes only the bit 1 branch.
	 */
	public final void loadExemptions(int baseControls) {
		ExemptionLists lists = exemptions;
		Context context = this.context;
		
		// The uninstall and enabled lists are static, so clearing them here clears them for every
		// instance.
		lists.uninstallComponents.clear();
		lists.enabledComponents.clear();
		lists.protectedComponents.clear();
		
		if ((baseControls & 1) != 0) {
			ExemptionLists.addSettingsComponents(ExemptionLists.uninstallComponents);
			ExemptionLists.addComplianceComponent(ExemptionLists.enabledComponents, context);
			ExemptionLists.addUninstallComponents(lists.protectedComponents);
			// Lock screen credential screens
			ExemptionLists.uninstallComponents.add("com.android.settings/.ConfirmLockPassword");
			ExemptionLists.uninstallComponents.add("com.android.settings/.ConfirmLockPattern");
			ExemptionLists.uninstallComponents.add("com.android.settings/.ChooseLockGeneric");

		} else if ((baseControls & 2) != 0) {
			ExemptionLists.addSettingsComponents(ExemptionLists.uninstallComponents);
			ExemptionLists.addComplianceComponent(ExemptionLists.enabledComponents, context);
			ExemptionLists.addUninstallComponents(lists.protectedComponents);
		}
	}
	
	@Override
	protected final boolean isAllowed(TaskInfo task) {
		boolean insecure;
		String basePackage = task.baseActivity.getPackageName();
		
		ExemptionLists lists = exemptions;
		ComponentName topActivity = task.topActivity;
		
		if (FsAccessibility.isServiceEnabled(context)) {
			// Match the exact top activity
			boolean isUnsecuredSettings = false;
			// The exact match compares the full short form, such as package/.Class; an entry in
			// the protected list keeps the task from counting as insecure even if another list
			// names it.
			String activityName = topActivity.flattenToShortString();
			
			if (!lists.protectedComponents.contains(activityName) 
				&& (ExemptionLists.uninstallComponents.contains(activityName) || ExemptionLists.isEnabled(activityName))) {
				isUnsecuredSettings = true;
			}
			
			insecure = isUnsecuredSettings;
		} else {
			// Match any listed component of the top activity's package
			boolean isUnsecuredSettings = false;
			
			// Without accessibility only the package is compared, so an entry in any of the three
			// lists starting with the top package marks the task insecure. This includes protected
			// entries and enabled entries mapped to false, and it is a plain prefix test on the
			// string.
			for (String exemptedUninstallComponent : ExemptionLists.uninstallComponents) {
				if (exemptedUninstallComponent.startsWith(topActivity.getPackageName())) {
					isUnsecuredSettings = true;
					break;
				}
			}
			
			for (String protectedActivity : lists.protectedComponents) {
				if (protectedActivity.startsWith(topActivity.getPackageName())) {
					isUnsecuredSettings = true;
					break;
				}
			}
			
			for (String enabledActivity : ExemptionLists.enabledComponents.keySet()) {
				if (enabledActivity.startsWith(topActivity.getPackageName())) {
					isUnsecuredSettings = true;
					break;
				}
			}
			
			insecure = isUnsecuredSettings;
		}
		
		boolean ownPackage = context.getPackageName().equals(basePackage);
		// True for any task based in settings, or whose top activity is the accessibility
		// service's settings component.
		boolean appInfo = "com.android.settings".equals(basePackage)
				|| FsAccessibilityService.settingsComponent.equals(task.topActivity);
		
		boolean isSnoozed = this.snoozeTimer.isSnoozed();
		Object[] args = new Object[] { basePackage, task.topActivity.flattenToShortString(), insecure, ownPackage, appInfo, isSnoozed };
		
		if (!insecure && !ownPackage && !appInfo) {
			// Remember the last input method package so it is not looked up again
			boolean result;
			// A hit on the cached keyboard package gives result false: the task is allowed but the
			// snooze keeps running.
			if (basePackage.equals(inputMethodPackage)) {
				result = false;
			} else {
				PackageManager pm = context.getPackageManager();
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				String homePackage = pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
				
				// Starting the default home app counts as leaving, so the snooze is cancelled.
				if (homePackage != null && basePackage.equals(homePackage)) {
					// home screen
					result = true;
				} else {
					// check for software keyboards
					Intent intent = new Intent(InputMethod.SERVICE_INTERFACE);
					List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
							intent, 0);
					boolean isInputMethod = false;
					
					for (ResolveInfo service : services) {
						String packageName = service.serviceInfo.packageName;
						if (packageName.equals(basePackage)) {
							isInputMethod = true;
							break;
						}
					}
					if (isInputMethod) {
						inputMethodPackage = basePackage;
					} else {
						inputMethodPackage = null;
					}
					
					args = new Object[] { basePackage, isInputMethod };
					// Keyboards leave the snooze running and any other app cancels it; in both
					// cases the task is allowed.
					result = !isInputMethod;
				}
			}
			
			if (result) {
				// Switching to the home screen or a regular app cancels the snooze
				this.snoozeTimer.cancelSnooze();
			}
			return true;
		}
		
		if (insecure) {
			// The app's own screens always pass and clear any remembered kill task.
			if (ownPackage) {
				this.pendingKillTask = null;
				return true;
			}
			
			// During an uninstall every matching task passes; without accessibility it is also
			// remembered for one later pass.
			if (PackageUtility.isUninstallInProgress()) {
				if (!FsAccessibility.isServiceEnabled(context)) {
					// Remember the task so that it is let through once afterwards
					this.pendingKillTask = task;
				}
				return true;
			}
			
			// Lets the remembered task through once when its top activity matches, then forgets
			// it.
			if (pendingKillTask != null && pendingKillTask.topActivity.equals(task.topActivity)) {
				this.pendingKillTask = null;
				return true;
			}
			
			// While snoozed this block is skipped and matching tasks fall through to true.
			if (!isSnoozed) {
				args = new Object[] { settingsShown };
				if (appInfo) {
					// Unless the cached signed-in flag is set, the settings task is blocked
					// without reopening settings.
					if (!settingsShown) {
						boolean backendConfigured = !"https://%1$s.gateway.example/client-api/v3/clients/me/products/main".isEmpty();
						if (!backendConfigured || !ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
							return false;
						}
					}
					// Resetting the flag makes the next settings task go through the sign-in check
					// again; TASK_ON_HOME makes back from the reopened page return to home.
					settingsShown = false;
					Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
							| Intent.FLAG_ACTIVITY_TASK_ON_HOME);
					context.startActivity(intent);
				}
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public final boolean enforce(TaskInfo task) {
		// The first flag is handled by clicking the named leave-edit button and counts as enforced
		// without the base checks; the second only goes back and still runs the base enforce.
		if (task.huaweiUltraBatteryExploiter) {
			FsAccessibilityService
					.clickViewById("com.huawei.android.launcher:id/power_save_mode_leave_edit_state");
			TrackingHelper.getInstance().track(72);
			return true;
		} else if (task.guestModeExploiter) {
			FsAccessibilityService.goBack();
			TrackingHelper.getInstance().track(79);
		}
		
		return super.enforce(task);
	}
	
}
