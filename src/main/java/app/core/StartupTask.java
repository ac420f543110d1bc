/*
 * Runs the start-up sequence that ProtectionManager.start launches, either inline or on a new
 * thread. It adds a push filter, requests a network time sync, checks the effective license state,
 * enables the boot receiver and registers the current push token. It then applies each feature
 * that resources make available, suppressing browser broadcasts, and subscribes the manager to
 * license changes. It ends start-up either by binding the anti-virus scan service, whose attach
 * callback sets state 64, or by setting 64 directly, and then initializes the primary service and
 * the other managers.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.telteno.core.OnBootReceiver;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.cosmos.CosmosManager;
import com.telteno.ms.dis.DisManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.MspPushReceivedHandler;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ups.UpsManager;
import com.google.firebase.iid.FirebaseInstanceId;

final class StartupTask implements Runnable {
    /**
     * Read by PushTokenCallback to choose the forced registration action.
     */
    final boolean forced;
    private Context context;
    private ProtectionManager protectionManager;

    StartupTask(ProtectionManager protectionManager, boolean z) {
        this.protectionManager = protectionManager;
        this.forced = z;
        this.context = MobileSecurityApplication.getAppContext();
    }

    @Override
    public final void run() {
        Intent intent;
        boolean z = true;
        boolean z2 = false;
        this.protectionManager.getFeatureHelper().addFilter(new MspPushReceivedHandler(this.context));
        NetworkTime.getInstance(this.context).requestSync();
        ServiceState effectiveState = LicenseManager.getInstance().getEffectiveState();
        boolean expired = false;
        if (effectiveState == ServiceState.Expired) {
            AppEnvironment.getInstance();
            expired = true;
        }
        // z2, the store flag for finder and parental control, is true for any state other than
        // Expired or Undefined, so Free still counts.
        if (!expired && effectiveState != ServiceState.Undefined) {
            z2 = true;
        }
        Context context = this.context;
        ComponentName componentName = new ComponentName(this.context, OnBootReceiver.class);
        PackageManager packageManager = context.getPackageManager();
        // Enables the boot receiver with flag 1, so the app is not killed, and skips the write
        // when it is already enabled.
        if (packageManager.getComponentEnabledSetting(componentName) != 1) {
            packageManager.setComponentEnabledSetting(componentName, 1, 1);
        }
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        new PushTokenCallback(this).onSuccess(instanceId.getToken());
        if (this.context.getResources().getBoolean(ProtectionFeature.BROWSING_PROTECTION.primaryResId) || this.context.getResources().getBoolean(ProtectionFeature.BROWSING_PROTECTION.secondaryResId)) {
            // Browsing and banking are applied with z2 false, so their stored settings are not
            // rewritten, and z3 true, so no browser broadcast goes out; banking is applied only
            // when browsing protection is available.
            this.protectionManager.applyFeatureState(ProtectionFeature.BROWSING_PROTECTION.ordinal(), ProtectionFeature.BROWSING_PROTECTION.isEnabled(this.context), false, true);
            if (this.context.getResources().getBoolean(ProtectionFeature.BANKING_PROTECTION.primaryResId) || this.context.getResources().getBoolean(ProtectionFeature.BANKING_PROTECTION.secondaryResId)) {
                this.protectionManager.applyFeatureState(ProtectionFeature.BANKING_PROTECTION.ordinal(), ProtectionFeature.BANKING_PROTECTION.isEnabled(this.context), false, true);
            }
        }
        AntiTheftController.getInstance().enableProtection();
        if (this.context.getResources().getBoolean(ProtectionFeature.FINDER.primaryResId) || this.context.getResources().getBoolean(ProtectionFeature.FINDER.secondaryResId)) {
            // Finder stores its state only under a valid license, and only then is the remote
            // anti-theft check started as a foreground service.
            this.protectionManager.applyFeatureState(ProtectionFeature.FINDER.ordinal(), ProtectionFeature.FINDER.isEnabled(this.context), z2, true);
            if (z2) {
                intent = new Intent(this.context, RemoteATService.class);
                intent.setAction("com.telteno.ms.remote.at.CHECK");
                ContextCompat.startForegroundService(this.context, intent);
            }
        }
        // Subscribed after the first feature pass, so later license changes reapply the features
        // through onStatusChanged.
        LicenseManager.getInstance().addListener(this.protectionManager);
        NetworkStatus.getInstance().pause();
        if (this.context.getResources().getBoolean(ProtectionFeature.PARENTAL_CONTROL.primaryResId) || this.context.getResources().getBoolean(ProtectionFeature.PARENTAL_CONTROL.secondaryResId)) {
            this.protectionManager.applyFeatureState(ProtectionFeature.PARENTAL_CONTROL.ordinal(), ProtectionFeature.PARENTAL_CONTROL.isEnabled(this.context), z2, true);
        }
        // Only an inline start schedules the next update here.
        if (this.protectionManager.runSynchronously) {
            UpdateScheduler.getInstance().scheduleNext();
        }
        ProtectionFeature protectionFeature = ProtectionFeature.ANTI_VIRUS;
        Context context2 = this.context;
        if (!(context2.getResources().getBoolean(protectionFeature.primaryResId) || context2.getResources().getBoolean(protectionFeature.secondaryResId))) {
            z = false;
        }
        // Whether anti-virus is available in resources decides how start-up ends: binding the scan
        // service defers state 64 to onAntiVirusAttached, otherwise 64 is set at once and
        // listeners are notified.
        if (z) {
            new AntiVirusController(this.protectionManager, this.context).bindScanService();
        } else {
            this.protectionManager.setState(64);
        }
        ServiceLocator.getInstance().getPrimaryService().initialize();
        // The returned instances are discarded; these calls only make sure each singleton exists.
        CosmosManager.getInstance();
        UpsManager.getInstance();
        DisManager.getInstance();
        // Pending requests are checked only when the user has given consent.
        if (DisManager.hasUserConsent()) {
            DisManager.checkPendingRequests();
        }
    }
}
