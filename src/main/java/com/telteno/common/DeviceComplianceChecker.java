/*
 * Records two facts about a device's vendor power-management tool: the component of its
 * protected-apps screen, and whether the tool's major version falls outside the handled range.
 * Both are computed once in the Context constructor. They travel between components as a
 * Parcelable, so write and read order must match: the version flag as an int first, then the
 * component.
 */
package com.telteno.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public class DeviceComplianceChecker implements Parcelable {
    public static final Creator<DeviceComplianceChecker> CREATOR = new Creator<DeviceComplianceChecker>() {
          @Override
        public DeviceComplianceChecker createFromParcel(Parcel parcel) {
            return new DeviceComplianceChecker(parcel);
        }

          @Override
        public DeviceComplianceChecker[] newArray(int i) {
            return new DeviceComplianceChecker[i];
        }
    };
    public final ComponentName protectActivity;
    public final boolean versionUnsupported;

    private DeviceComplianceChecker(Parcel parcel) {
        boolean z = true;
        // Any int other than 1 decodes to false, matching writeToParcel, which writes only 1 or 0.
        if (parcel.readInt() != 1) {
            z = false;
        }
        this.versionUnsupported = z;
        this.protectActivity = (ComponentName) parcel.readParcelable(null);
    }

    public DeviceComplianceChecker(Context context) {
        ComponentName componentName = null;
        try {
            // Only HUAWEI devices other than the Nexus 6P get a component, and the lookup below
            // must find the screen or the catch resets it to null.
            if (Build.MANUFACTURER.toLowerCase().equals("HUAWEI".toLowerCase()) && !Build.MODEL.toLowerCase().equals("Nexus 6P".toLowerCase())) {
                componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
                context.getPackageManager().getActivityInfo(componentName, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            (new Object[1])[0] = e.toString();
            componentName = null;
        }
        this.protectActivity = componentName;
        int manangerVersion = getHuaweiManagerVersion(context);
        // Example: major version 4 gives false; 0 (tool absent or version unparsable) or 5 and
        // above give true.
        boolean z = manangerVersion <= 0 || manangerVersion >= 5;
        this.versionUnsupported = z;
    }

    private static int getHuaweiManagerVersion(Context context) {
        int i = 0;
        try {
            // Uses the text before the first dot of versionName, so "4.1.2" yields 4; any failure
            // here leaves 0.
            i = Integer.parseInt(context.getPackageManager().getPackageInfo("com.huawei.systemmanager", 0).versionName.split("\\.")[0]);
        } catch (Exception e) {
        }
        return i;
    }

      @Override
    public int describeContents() {
        return 0;
    }

      @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.versionUnsupported ? 1 : 0);
        parcel.writeParcelable(this.protectActivity, i);
    }
}
