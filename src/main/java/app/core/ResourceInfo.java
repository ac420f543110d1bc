/*
 * Captures a context's Resources and the package name that owns a fixed resource id, rejecting a
 * null context with NullPointerException.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;

public final class ResourceInfo {
    public final String packageName;
    public final Resources resources;

    public ResourceInfo(Context context) {
        if (context == null) {
            throw new NullPointerException("null reference");
        }
        this.resources = context.getResources();
        this.packageName = this.resources.getResourcePackageName(2131690342);
    }
}
