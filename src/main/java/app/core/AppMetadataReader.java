/*
 * Holds a plain record of a name, a URI, start and end dates, a Time, a count and two private
 * ints. Separately, it loads a process-wide app id from the application's manifest metadata into
 * static fields. loadAppId does its lookup at most once per process, guarded by sLock; later calls
 * return without reading anything.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;

import java.util.Date;

import javax.annotation.concurrent.GuardedBy;

public final class AppMetadataReader {
    public static int gmsVersion = 0;
    public static String appId = null;
    private static Object sLock = new Object();
    @GuardedBy("sLock")
    private static boolean metadataLoaded = false;
    public String name;
    public Date startDate;
    public Uri uri;
    public Time time;
    public int count;
    public Date endDate;
    private int major;
    private int  minor;

    public AppMetadataReader(String str, Uri uri, Date date, Date date2, Time time, int i, int i2, int i3) {
        this.name = str;
        this.uri = uri;
        this.startDate = date;
        this.endDate = date2;
        this.time = time;
        this.count = i;
        this.major = i2;
        this.minor = i3;
    }

    public AppMetadataReader() {}

    public static void loadAppId(Context context) {
        synchronized (sLock) {
            if (!metadataLoaded) {
                // The flag is set before the lookup, so a lookup that fails is not retried on
                // later calls.
                metadataLoaded = true;
                String packageName = context.getPackageName();
                PackageHelper packageHelper = CheckerHolder.instance.checkerFor(context);
                try {
                    Bundle bundle = packageHelper.context.getPackageManager().getApplicationInfo(packageName, 128).metaData;
                    // When the application has no metadata bundle, appId and gmsVersion keep their
                    // defaults of null and 0. If the bundle lacks the key, appId stays null while
                    // gmsVersion is still set.
                    if (bundle != null) {
                        appId = bundle.getString("com.google.app.id");
                        gmsVersion = 12451000;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.wtf("MetadataValueReader", "This should never happen.", e);
                }
            }
        }
    }

}
