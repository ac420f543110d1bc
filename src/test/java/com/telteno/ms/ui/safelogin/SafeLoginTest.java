/*
 * Robolectric tests of SafeLoginActivity. The first builds the activity, hands its WebViewClient a
 * redirect whose host is the view model's session id and whose query carries the credentials, then
 * checks the values cached in ApplicationSettings, the started welcome screen and that the
 * activity finishes. The second starts the switch-user page, recreates its activity and checks
 * that the web view is attached again.
 */
package com.telteno.ms.ui.safelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.telteno.ms.R;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.WelcomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.DeviceActions;

/**
 * The web sign-in page is loaded and its redirect with the credentials is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeLoginTest {

    @Test
    public void redirectWithCredentialsIsStoredAndLeadsToTheWelcomeScreen() {
        SafeLoginActivity activity = Robolectric.buildActivity(SafeLoginActivity.class).setup().get();
        WebView web = activity.webView;
        // the sign-in page is loading in the web view, behind the loading status
        assertNotNull(web.getParent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.safe_auth_status).getVisibility());

        String session = ViewModelProviders.of(activity).get(SafeLoginViewModel.class).sessionId;
        // Calling onPageStarted directly stands in for the page redirecting, with no network, and
        // the host must be the view model's session id.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://" + session
                + "/?user_uuid=u-1&license_uuid=l-1&shared_secret=abcd-efgh-1234&user_client_uuid=c-1&user_client_secret=s-1", null);

        ApplicationSettings settings = ApplicationSettings.loadCache();
        assertEquals("u-1", settings.getString(ApplicationSettings.Key.SAFE_USER_UUID));
        assertEquals("c-1", settings.getString(ApplicationSettings.Key.CCR_CLIENT_UUID));
        // The shared secret abcd-efgh-1234 is expected stored as ABCDEFGH1234, without hyphens and
        // upper-cased.
        assertEquals("ABCDEFGH1234", settings.getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE));
        assertEquals(WelcomeScreenActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSwitchUserPageRecreatedOnRotationHasItsWebViewAgain() {
        DeviceActions.startSwitchUser(RuntimeEnvironment.getApplication());
        // The intent startSwitchUser sent is reused, so the activity is built with the same
        // extras.
        Intent switchUser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // recreate() simulates a rotation, giving a new activity instance built from the same
        // intent.
        SafeLoginActivity activity = Robolectric.buildActivity(SafeLoginActivity.class, switchUser).setup().recreate().get();
        assertNotNull(activity.webView.getParent());
    }
}
