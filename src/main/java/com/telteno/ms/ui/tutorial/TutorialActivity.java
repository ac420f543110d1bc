/*
 * Shows a tutorial page from the app's assets in a WebView and sends the user on to account
 * creation, login or the main screen. When the page finishes loading, a JavaScript start call
 * gives it labels and theme colours. The page answers through the bridge object registered as
 * Android, whose methods track the choice and launch the next activity. Every route hands on the
 * upgrade-view or start-scanning flag from this activity's intent and then finishes this activity,
 * guarded by isFinishing so a repeated choice launches nothing.
 */
package com.telteno.ms.ui.tutorial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

public class TutorialActivity extends FragmentActivity {
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        UiHelper.lockOrientation(this);

        final WebView webView = (WebView) findViewById(R.id.webView);
        // disable file and content access
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);

        // The client must be set before the loadUrl below, so that the first onPageFinished for
        // the tutorial page is caught.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Only the tutorial page itself triggers this, so another URL finishing in this
                // view neither swaps the views nor calls start again.
                if ("file:///android_asset/tutorial/index.html".equals(url)) {
                    findViewById(R.id.webView).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_view).setVisibility(View.GONE);

                    // Builds a javascript: URL calling start with the platform name, fourteen
                    // quoted strings and one unquoted boolean, so the format needs exactly fifteen
                    // arguments in this order. The values go between double quotes without
                    // escaping, so they must not contain quotes or backslashes. Colours are sent
                    // as #RRGGBB: the 0xFFFFFF mask drops the alpha byte, so 0xFF4CAF50 becomes
                    // "#4CAF50".
                    String tutorialJSCommand =
                            String.format(
                            "javascript:start("
                            + "\"ANDROID\", "
                            + "\"%s\", "
                            + "\"%s\", "
                            + "\"%s\", "
                            + "\"%s\", "
                            + "\"%s\", "
                            + "\"%s\", "
                            + "\"%s\", "
                            + "\"%s\", "
                            + "\"%s\", "
                            + "\"%s\", "
                            + "\"%s\", "
                            + "\"%s\", "
                            + "\"%s\", "
                            + "\"%s\", "
                            + "%b"
                                + ")",

                            // PARAMS
                            "Your device is protected",
                            getString(R.string.sc_fslabs_set_up_s_description, "Device Security Software"),
                            getString(R.string.sc_fslabs_set_up_s_title, "Device Security Software"),
                            "Log in",
                            getString(R.string.sc_fslabs_set_up_s_ending_button, "Device Security Software"),
                            "Create account",
                            getString(R.string.sc_fslabs_tutorial_device_name, "Device Security Software"),
                            "Log in",
                            "Skip for now",
                            String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.fsgreen))),
                            String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.fslabs_triangle_green_color))),
                            String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.fslabs_green_color))),
                            String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.fslabs_triangle_red))),
                            String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.fslabs_red_color))),
                            false
                    );
                    // Loading a javascript: URL runs the call inside the already loaded page
                    // instead of navigating away from it.
                    webView.loadUrl(tutorialJSCommand);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error closes the tutorial without starting another screen.
                finish();
            }
        });
        webView.setHorizontalScrollBarEnabled(false);

        // JavaScript and the bridge are enabled before the page is loaded, so the page can reach
        // WebAppInterface under the name Android and the injected start call can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(), "Android");
        webView.loadUrl("file:///android_asset/tutorial/index.html");

        // A zero colour makes the view's own background fully transparent.
        webView.setBackgroundColor(0x00000000);
    }

    @Override
    public void onBackPressed() {
        // Back works like skipping: startMainActivity opens the main screen and finishes this
        // activity, and then the default handling runs.
        startMainActivity(this);
        super.onBackPressed();

        //TRACK
        TrackingHelper.getInstance().track(30, "skip");
    }

    /**
     * Script can reach only the methods marked JavascriptInterface, and WebView calls them on its
     * own background thread, not the UI thread.
     */
    public class WebAppInterface {
        /**
         * The outer activity, used to check isFinishing and to start and finish screens from the
         * bridge.
         */
        private TutorialActivity activity = TutorialActivity.this;

        @JavascriptInterface
        public void log(String message) {
        }

        @JavascriptInterface
        public void newUser() {
            //TRACK
            TrackingHelper.getInstance().track(30, "create_account");

            // Once this activity has begun to finish, a second tap from the page opens no second
            // login screen.
            if (!activity.isFinishing()) {
                Intent intent = new Intent(MobileSecurityApplication.getAppContext(), SafeLoginActivity.class);
                // True selects account creation here, and oldUser sends false under the same key
                // but is otherwise identical. Both forwarded flags default to false when this
                // activity's intent lacks them.
                intent.putExtra("safe.create.account", true);
                intent.putExtra("safe.start.main.on.back", true);
                intent.putExtra("intent_start_scanning",
                        getIntent().getBooleanExtra("intent_start_scanning", false));
                intent.putExtra("intent_show_upgrade_view",
                        getIntent().getBooleanExtra("intent_show_upgrade_view", false));
                activity.startActivity(intent);
                activity.finish();
            }
        }

        @JavascriptInterface
        public void oldUser() {
            //TRACK
            TrackingHelper.getInstance().track(30, "login");

            if (!activity.isFinishing()) {
                Intent intent = new Intent(MobileSecurityApplication.getAppContext(), SafeLoginActivity.class);
                intent.putExtra("safe.create.account", false);
                intent.putExtra("safe.start.main.on.back", true);
                intent.putExtra("intent_start_scanning",
                        getIntent().getBooleanExtra("intent_start_scanning", false));
                intent.putExtra("intent_show_upgrade_view",
                        getIntent().getBooleanExtra("intent_show_upgrade_view", false));
                activity.startActivity(intent);
                activity.finish();
            }
        }

        @JavascriptInterface
        public void skipLogin() {
            //TRACK
            TrackingHelper.getInstance().track(30, "skip");

            // Same path as the back key, so skipping from the page and pressing back end the same
            // way.
            startMainActivity(activity);
        }
    }

    /**
     * Static so that both onBackPressed and the bridge can use it with any activity. At most one
     * flag is passed on, and the upgrade view wins: if both are true, only
     * intent_show_upgrade_view is set, and if neither is, MainActivity gets no extra.
     */
    public static void startMainActivity(Activity activity){
        if (!activity.isFinishing()) {
            String extraName = null;
            if (activity.getIntent().getBooleanExtra("intent_show_upgrade_view", false)) {
                extraName = "intent_show_upgrade_view";
            } else if (activity.getIntent().getBooleanExtra("intent_start_scanning", false)) {
                extraName = "intent_start_scanning";
            }
            Intent mainActivity = new Intent(MobileSecurityApplication.getAppContext(), MainActivity.class);
            if (extraName != null) {
                mainActivity.putExtra(extraName, true);
            }
            activity.startActivity(mainActivity);
            activity.finish();
        }
    }
}
