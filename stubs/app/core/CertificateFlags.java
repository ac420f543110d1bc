/*
 * Stand-in for Play services' flag that says whether debug certificates are honoured (an internal
 * class that no registry here serves). Only the member ModuleInfo.isGmsGenuine calls: honoured
 * only when this app itself is debuggable.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;

final class CertificateFlags {
    private CertificateFlags() {
    }

    static boolean honorsDebugCertificates(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
