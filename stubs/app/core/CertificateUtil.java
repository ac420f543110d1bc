/*
 * Stand-in for Play services' certificate check of a package (an internal class that no registry
 * here serves). It knows no Google certificate, since none can be had here, so no package counts
 * as Google-signed. Only the members ModuleInfo.isGmsGenuine calls.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;

final class CertificateUtil {
    private static CertificateUtil instance;

    final Context context;

    private CertificateUtil(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static synchronized CertificateUtil getInstance(Context context) {
        if (instance == null) {
            instance = new CertificateUtil(context);
        }
        return instance;
    }

    /** No release or debug certificate of Google is known here: never signed. */
    static boolean isGoogleSigned(PackageInfo packageInfo, boolean debug) {
        return false;
    }
}
