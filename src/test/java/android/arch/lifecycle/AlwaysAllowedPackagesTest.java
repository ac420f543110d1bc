/*
 * A Robolectric test of AlwaysAllowedPackages.collect. It registers one home-screen activity with
 * the shadow package manager and one enabled input method with the shadow input method manager,
 * then expects exactly those two package names back. Because the result is compared as a set,
 * order does not matter, but any extra package in the result fails the test.
 */
package android.arch.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AlwaysAllowedPackagesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void homeScreensAndKeyboardsAreAlwaysAllowedButOtherAppsAreNot() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.Home";
        // Only this HOME intent's match is registered; the launcher package appears nowhere else
        // in the setup.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(home, launcher);
        InputMethodManager inputMethods = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is given only as an enabled input method, with no matching package entry,
        // so the input method list is its only source.
        shadowOf(inputMethods).setEnabledInputMethodInfoList(Collections.singletonList(
                new InputMethodInfo("com.example.keyboard", "com.example.keyboard.Ime", "Keyboard", null)));

        assertEquals(new HashSet<>(Arrays.asList("com.example.launcher", "com.example.keyboard")), AlwaysAllowedPackages.collect(context));
    }
}
