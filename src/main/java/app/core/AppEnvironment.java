package app.core;

import android.content.Context;
import android.content.res.Resources;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ServiceState;

public final class AppEnvironment {

    private volatile static AppEnvironment instance ;

    private static int MODE_LOCKED = 1;
    private static int MODE_OPEN = 2;
    public static int MODE_UNKNOWN = 3;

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
                if (instance == null) {
                    instance = new AppEnvironment();
                }
            }
        }
        return instance;
    }

    public static boolean isLicenceUsable(LicenseStatus licenseStatus, ServiceState serviceState) {
        boolean limitedLicence;
        if (licenseStatus.state == LicenseStatus.State.Expired ||
                licenseStatus.state == LicenseStatus.State.ExpiresSoon ||
                licenseStatus.state == LicenseStatus.State.ExpiresVerySoon ||
                licenseStatus.state == LicenseStatus.State.Trial ||
                serviceState == ServiceState.Trial ||
                serviceState == ServiceState.Free) {
            limitedLicence = true;
        } else {
            limitedLicence = false;
        }
        return MODE_LOCKED == 0 || (MODE_OPEN == 0 && limitedLicence);
    }

    public static boolean hasCustomEndpoint() {
        return (!"https://dss.example/".isEmpty()) && "https://activation.example/activate/v2/".isEmpty();
    }
}
