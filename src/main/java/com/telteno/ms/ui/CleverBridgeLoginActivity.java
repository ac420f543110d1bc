/*
 * Runs a purchase and login page in a WebView and waits for the page to navigate to an activation
 * intent URL that carries a subscription code. The code is accepted only when the host of the last
 * finished page matches the host of the purchase URL. An accepted code is stored in the
 * application settings cache, and then the welcome screen starts. Delayed handler messages drive
 * the steps: retry reloads the page, an extracted code is saved one second later, and saving posts
 * the welcome launch; a custom endpoint or an already stored code skips the page and opens the
 * welcome screen after one second.
 */
package com.telteno.ms.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.tutorial.TutorialActivity;

import java.util.List;

import app.core.AppEnvironment;
import app.core.CosmosUpstream;
import app.core.DeviceCodeChecker;

public class CleverBridgeLoginActivity extends FragmentActivity implements View.OnClickListener, Handler.Callback {

    /**
     * setLoadingState maps these states onto the visibility of the web container, progress views,
     * error text and retry button. STATE_NONE is only an entry value, which setLoadingState turns
     * into STATE_LOADING.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_LOADED = 2;
    private static final int STATE_OBTAINING_CODE = 3;
    private static final int STATE_ERROR = 600;

    /**
     * handleMessage answers these codes; each is posted either with a delay or right after the
     * step before it.
     */
    private static final int MSG_LOAD_WEBVIEW = 100;
    private static final int MSG_PROCESS_CODE = 101;
    private static final int MSG_LAUNCH_WELCOME = 102;

    /**
     * The prefix is 71 characters long, so the 14-character code sits at indexes 71 to 84.
     * onPageStarted also requires the whole URL to be 89 characters, which leaves 4 characters
     * after the code.
     */
    private final String activationIntentPrefix = "intent:#Intent;action=com.telteno.ms.ACTION_LAUNCH;S.SUBSCRIPTION_CODE=";

    /**
     * onPageFinished writes this field. onPageStarted rejects a code URL unless the purchase URL's
     * authority equals it, so no code is taken before some page has finished.
     */
    private String expectedHost;
    private FrameLayout container;
    private WebView webView;
    private int loadingState;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.lockOrientationIfSmallScreen(this);
        setContentView(R.layout.activity_clever_bridge_login);

        handler = new Handler(this);

        findViewById(R.id.button_retry).setOnClickListener(this);
        container = (FrameLayout) findViewById(R.id.container);

        AppEnvironment.getInstance();
        // TextUtils.isEmpty treats a missing stored code as empty, so only a non-empty stored code
        // or a custom endpoint skips the page.
        boolean forceStart = AppEnvironment.hasCustomEndpoint() || !TextUtils.isEmpty(ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE));
        // On this path the WebView is never built, so webView stays null and the lifecycle methods
        // below skip it.
        if (forceStart)
            handler.sendEmptyMessageDelayed(MSG_LAUNCH_WELCOME, 1000L);
        else {
            // The WebView is also rebuilt on recreation, so onRestoreInstanceState can apply the
            // saved page and loading state to it.
            setLoadingState(STATE_NONE);
            loadWebView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            container.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // Saves the WebView's back/forward history into the same bundle;
            // onRestoreInstanceState applies it to the WebView that onCreate rebuilt.
            webView.saveState(outState);
        }

        outState.putInt("loading_state", loadingState);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        int restoredState = savedInstanceState.getInt("loading_state");
        // A saved STATE_OBTAINING_CODE is shown as STATE_LOADING, because the rebuilt activity has
        // started a fresh page load in onCreate and has no extracted code of its own.
        setLoadingState(restoredState == STATE_OBTAINING_CODE ? STATE_LOADING : restoredState);

        if (webView != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("safe.start.main.on.back", false)) {
            TutorialActivity.startMainActivity(this);
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The retry button shows the progress views at once, then reuses or builds the WebView one
        // second later through MSG_LOAD_WEBVIEW.
        setLoadingState(STATE_LOADING);
        handler.sendEmptyMessageDelayed(MSG_LOAD_WEBVIEW, 1000L);
    }

    /**
     * STATE_NONE has no break: it is stored as STATE_LOADING and falls through to the loading
     * layout. STATE_LOADED only shows the container and hides the progress area, and leaves the
     * views inside that area unchanged.
     */
    private void setLoadingState(int state) {
        loadingState = state;
        switch (loadingState) {
            case STATE_NONE:
                loadingState = STATE_LOADING;
            case STATE_LOADING:
            case STATE_OBTAINING_CODE:
                // hide webview; show progress indicator
                container.setVisibility(View.GONE);
                findViewById(R.id.activation_progress).setVisibility(View.VISIBLE);
                findViewById(R.id.progress).setVisibility(View.VISIBLE);
                findViewById(R.id.error_msg).setVisibility(View.GONE);
                findViewById(R.id.button_retry).setVisibility(View.GONE);
                break;
            case STATE_LOADED:
                container.setVisibility(View.VISIBLE);
                findViewById(R.id.activation_progress).setVisibility(View.GONE);
                break;
            case STATE_ERROR:
                // hide webview; show error and retry button
                container.setVisibility(View.GONE);
                findViewById(R.id.activation_progress).setVisibility(View.VISIBLE);
                findViewById(R.id.progress).setVisibility(View.GONE);
                findViewById(R.id.error_msg).setVisibility(View.VISIBLE);
                findViewById(R.id.button_retry).setVisibility(View.VISIBLE);
                break;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebView() {
        // The WebView is built once; later calls, such as those from retry, reuse it and only load
        // the login URL again.
        if (webView == null) {
            webView = new WebView(this, null);
            CosmosUpstream.applyLocale(this);
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);
            configureWebSettings();
            android.webkit.CookieManager.getInstance().setAcceptCookie(true);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            final CleverBridgeLoginActivity activity = this;
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String fullUrl, Bitmap favicon) {
                    // Only an exactly 89-character URL with the prefix, outside the error state,
                    // is treated as a code; any other URL loads normally.
                    if (loadingState != STATE_ERROR && fullUrl != null && fullUrl.startsWith(activationIntentPrefix) && fullUrl.length() == 89) {
                        Uri uri = Uri.parse(UiHelper.getPurchaseUrl());
                        String expectedHost = uri.getAuthority();
                        // A null expectedHost (no page finished yet) or a different host rejects
                        // the code, and the page keeps loading.
                        if (!expectedHost.equals(activity.expectedHost)) {
                            return;
                        }

                        // Takes indexes 71 to 84 of the 89-character URL, which are the 14
                        // characters right after the prefix.
                        String deviceCode = fullUrl.substring(activationIntentPrefix.length(), activationIntentPrefix.length() + 14);
                        deviceCode = DeviceCodeChecker.normalize(deviceCode);
                        TrackingHelper.getInstance().track(31);
                        // The WebView is destroyed at once so that no further page callbacks can
                        // change the state while the code is stored; the container stays hidden
                        // under the progress views.
                        setLoadingState(STATE_OBTAINING_CODE);
                        if (webView != null) {
                            container.removeView(webView);
                            webView.destroy();
                            webView = null;
                        }
                        // The code travels in the message's obj, and handleMessage saves it one
                        // second later.
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_PROCESS_CODE, deviceCode), 1000L);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Uri uri;
                    if (url != null && (uri = Uri.parse(url)) != null) {
                        // This sets the activity's expectedHost, because this method declares no
                        // local of that name. A URL without an authority sets it to null.
                        expectedHost = uri.getAuthority();
                    }
                    // An error is sticky: a page that finishes after a failure does not bring the
                    // WebView back. Only retry resets the state.
                    if (loadingState != STATE_ERROR) {
                        setLoadingState(STATE_LOADED);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    setLoadingState(STATE_ERROR);
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
                    final String failingUrl = error.getUrl();
                    int sslErrorCode = error.getPrimaryError();
                    // Any SSL error ends in the error layout with the retry button.
                    setLoadingState(STATE_ERROR);
                }
            });

            // Cookies are cleared whenever the WebView is built, also on recreation, so each new
            // login session starts without earlier cookies.
            CookieManager.getInstance().removeAllCookie();
            container.addView(webView);
        }

        webView.loadUrl(buildLoginUri().toString());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setLoadsImagesAutomatically(true);
    }

    private static Uri buildLoginUri() {
        Uri.Builder builder = new Uri.Builder();
        Uri url = Uri.parse(UiHelper.getPurchaseUrl());
        String scheme = url.getScheme();
        if (scheme == null)
            scheme = "https";
        builder.scheme(scheme);
        builder.authority(url.getAuthority());
        List<String> pathSegments = url.getPathSegments();
        if (pathSegments != null) {
            for (String segment : pathSegments) {
                builder.appendPath(segment);
            }
        }
        return builder.build();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;

        switch (msg.what) {
            case MSG_LOAD_WEBVIEW:
                loadWebView();
                break;
            case MSG_PROCESS_CODE:
                String deviceCode = (String) msg.obj;
                // Once the code is stored, later onCreate calls take the forceStart path and skip
                // the page.
                ApplicationSettings.loadCache().putString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, deviceCode);
                handler.sendEmptyMessage(MSG_LAUNCH_WELCOME);
                break;
            case MSG_LAUNCH_WELCOME:
                startActivity(new Intent(getApplicationContext(), WelcomeScreenActivity.class));
                setResult(1);
                finish();
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }
}
