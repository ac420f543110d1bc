/*
 * Starts LauncherActivity with a VIEW intent that carries a pagetype deep link, and checks that it
 * forwards to MainActivity with the page number as an int extra.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.telteno.ufo.UltralightService;

/**
 * Navigation: the deep link <package>://pagetype:<n> asks MainActivity for page n.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void deepLinkOpensTheNumberedPage() {
        // A licence that an earlier test stored makes the start bind the scanner, which
        // Robolectric can't bind here: leave it unbound.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), UltralightService.class));
        // "pagetype:3" should come out as the int extra pagetype = 3 on the MainActivity intent.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.telteno.ms://pagetype:3"));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, link).setup().get();

        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The default of -1 tells a missing extra apart from a page number.
        assertEquals(3, main.getIntExtra("pagetype", -1));
    }
}
