/*
 * Keeps one lazily created, process-wide object holding the application context and its resources,
 * and adds static checks that read build settings from those resources. getInstance creates the
 * object on first use and shares it after that. clearInitialized only resets the object's flag and
 * never discards the object. The licence check is static and depends only on the licence and
 * service states passed in.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ServiceState;

import java.util.Arrays;

public final class AppEnvironment {

    /**
     * Volatile so that the double-checked creation in getInstance shows other threads a fully
     * built object.
     */
    private volatile static AppEnvironment instance ;

    private static int MODE_LOCKED = 1;
    private static int MODE_OPEN = 2;
    public static int MODE_UNKNOWN = 3;

    /**
     * Starts false, and clearInitialized sets it back to false. Nothing in this class sets it to
     * true.
     */
    public boolean initialized = false;

    public Context appContext = null;
    public Resources resources = null;

    private AppEnvironment() {
        this.appContext = MobileSecurityApplication.getAppContext();
        this.resources = this.appContext.getResources();
        this.initialized = false;
    }

    public static AppEnvironment getInstance() {
        if (instance == null) {
            synchronized (AppEnvironment.class) {
                // Checked again under the lock so that two threads that both saw null still create
                // only one instance.
                if (instance == null) {
                    instance = new AppEnvironment();
                }
            }
        }
        return instance;
    }

    public static boolean isLicenceUsable(LicenceInfo licenseStatus, ServiceState serviceState) {
        boolean limitedLicence;
        // Any expired, expiring or trial licence, or a trial or free service, counts as limited.
        if (licenseStatus.state == LicenceInfo.State.Expired ||
                licenseStatus.state == LicenceInfo.State.ExpiresSoon ||
                licenseStatus.state == LicenceInfo.State.ExpiresVerySoon ||
                licenseStatus.state == LicenceInfo.State.Trial ||
                serviceState == ServiceState.Trial ||
                serviceState == ServiceState.Free) {
            limitedLicence = true;
        } else {
            limitedLicence = false;
        }
        // True only if MODE_LOCKED is zero, or if MODE_OPEN is zero and the licence is limited.
        // With the values assigned above, neither comparison holds, so the result is false
        // whatever the licence state.
        return MODE_LOCKED == 0 || (MODE_OPEN == 0 && limitedLicence);
    }

    /**
     * Id of the parent product this installation was set up under; empty when there is none.
     */
    public String getParentProductId() {
        return resources.getString(R.string.config_parent_product_id);
    }

    /**
     * True when this build activates with a key of its own, without a licence file or a login.
     */
    public static boolean hasDefaultActivation() {
        // Matches array entries exactly and case-sensitively. It calls getInstance, so it creates
        // the shared instance if none exists yet.
        return Arrays.asList(getInstance().resources.getStringArray(R.array.config_supported_activation_types))
                .contains("ACTIVATION_TYPE_BUILT_IN_KEY");
    }

    /**
     * Makes the environment initialise again, e.g. after an update has been installed.
     */
    public static void clearInitialized() {
        // With no instance there is nothing to reset, because a new instance starts with the flag
        // false.
        if (instance != null) {
            instance.initialized = false;
        }
    }

    /**
     * True when the build names the endpoint that subscriptions are activated through, so the
     * update server may hand out the cloud's CCR credentials with the licence.
     */
    public boolean endpointForSubscriptionAvailable() {
        return !"https://activation.example/activate/v2/".isEmpty();
    }

    public static boolean hasCustomEndpoint() {
        return (!"https://dss.example/".isEmpty()) && "https://activation.example/activate/v2/".isEmpty();
    }
}
