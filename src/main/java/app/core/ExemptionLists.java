/*
 * Holds the component lists that ActivityInterceptor checks: protected components per instance,
 * plus static sets of uninstall-related screens and enabled flags that all instances share.
 * Entries are ComponentName short strings such as com.android.settings/.MasterClear. The static
 * helpers fill a given collection from fixed names, from the compliance checker's activity, and
 * from the activities that handle a delete request for this app's own package. setEnabled later
 * toggles only flags that are already present.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.util.ArrayMap;

import com.telteno.common.DeviceComplianceChecker;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExemptionLists {
	
	final Set<String> protectedComponents = new HashSet<String>();
	static final Set<String> uninstallComponents = new HashSet<String>();
	/**
	 * Values mark whether a tracked component currently counts as exempt in the exact-match check.
	 */
	static final Map<String, Boolean> enabledComponents = new ArrayMap<String, Boolean>(3);
	
	static boolean isEnabled(String component) {
		// String.valueOf turns a missing key into "null", which parses as false, so absent and
		// false entries both report not enabled.
		return Boolean.valueOf(String.valueOf(enabledComponents.get(component)));
	}
	
	static void addSettingsComponents(Set<String> target) {
		// Device admin screens
		target.add("com.android.settings/.DeviceAdminSettings");
		target.add("com.android.settings/.DeviceAdminAdd");
		// Factory reset
		target.add("com.android.settings/.MasterClear");
		// Battery usage details
		target.add("com.android.settings/.fuelgauge.PowerUsageDetail");
		// Developer options
		target.add("com.android.settings/.DevelopmentSettings");

		// App info screens
		target.add("com.android.settings/.applications.InstalledAppDetails");
		target.add("com.android.settings/.InstalledAppDetails");
		// Running service details
		target.add("com.android.settings/.applications.RunningServiceDetails");
		target.add("com.android.settings/.RunningServiceDetails");
		// Samsung battery manager screens
		target.add("com.samsung.android.lool/android.support.v7.widget.RecyclerView");
		target.add("com.samsung.android.lool/com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity");

		// Date and time settings
		target.add("com.android.settings/.DateTimeSettings");

		// Samsung task managers
		target.add("com.sec.android.app.controlpanel/.activity.JobManagerActivity");
		target.add("com.sec.android.app.taskmanager/.activity.TaskManagerActivity");

		// Package installer dialogs and device admin activation
		target.add("com.android.packageinstaller/android.app.AlertDialog");
		target.add("com.google.android.packageinstaller/android.app.AlertDialog");
		target.add("com.android.settings/.applications.specialaccess.deviceadmin.DeviceAdminAdd");

		// Adds the accessibility service's own settings component as well.
		target.add(FsAccessibilityService.settingsComponent.flattenToShortString());
	}
	
	static void addComplianceComponent(Map<String, Boolean> enabled, Context context) {
		DeviceComplianceChecker checker = new DeviceComplianceChecker(context);
		// Nothing is added when the checker reports an unsupported version or no activity.
		if (!checker.versionUnsupported) {
			final ComponentName componentName = checker.protectActivity;
			
			if (componentName != null) {
				enabled.put(componentName.flattenToShortString(), true);
			}
		}
	}
	
	static void addUninstallComponents(Set<String> target) {
		Context context = MobileSecurityApplication.getAppContext();
		// A delete request for this app's own package resolves to the screens that would uninstall
		// it; each one is stored in short form.
		Uri packageUri = Uri.fromParts("package", context.getPackageName(), null);
		Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
		PackageManager packageManager = context.getPackageManager();
		
		List<ResolveInfo> appActivities = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo appActivity : appActivities) {
			ComponentName component = new ComponentName(appActivity.activityInfo.packageName,
					appActivity.activityInfo.name);
			target.add(component.flattenToShortString());
		}
	}
	
	/**
	 * put is only reached for keys already in the map, so the key set never grows here, and the
	 * clear in loadExemptions drops earlier toggles.
	 */
	public static void setEnabled(ComponentName component, boolean enable) {
		if (component != null) {
			// Only update components that are already tracked
			
			if (enabledComponents.containsKey(component.flattenToShortString())) {
				enabledComponents.put(component.flattenToShortString(), enable);
			}
		}
	}
	
}
