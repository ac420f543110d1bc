/*
 * Collects the package names of every activity that answers the home intent and of every enabled
 * input method into one set, for application control to leave unblocked. The class has only the
 * static collect and a private constructor, so it is never instantiated. Each call queries the
 * package manager and the input method service afresh and keeps no state between calls.
 */
package android.arch.lifecycle;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The packages that application control always allows, whatever the family rules say: the home
 * screens and the keyboards, without which the device cannot be used.
 */
public final class AlwaysAllowedPackages {

    private AlwaysAllowedPackages() {
    }

    public static Set<String> collect(Context context) {
        // A set, so a package that is both a home screen and a keyboard appears once.
        Set<String> packages = new HashSet<String>();
        PackageManager packageManager = context.getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // Flag 0 lists every activity that handles the home intent, not only the default one, so
        // every installed home screen is kept.
        List<ResolveInfo> homes = packageManager.queryIntentActivities(home, 0);
        for (ResolveInfo info : homes) {
            packages.add(info.activityInfo.packageName);
        }
        InputMethodManager inputMethods = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without the input method service only the home packages are returned.
        if (inputMethods != null) {
            for (InputMethodInfo info : inputMethods.getEnabledInputMethodList()) {
                packages.add(info.getPackageName());
            }
        }
        return packages;
    }
}
