/*
 * Shows a fixed promotional page in a WebView inside the fragment's layout. A progress area is
 * shown while the page loads, and an error text with a retry button is shown when loading fails.
 * The WebView is created on the first load and kept for later loads; if the fragment's view is
 * rebuilt, the same WebView is moved into the new container. Links with the market scheme go to
 * another app through an ACTION_VIEW intent, all other links load in place, and retry reloads
 * after one second through handleMessage.
 */
package com.telteno.ms.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.telteno.ms.R;

import app.core.CosmosUpstream;

public class CrossPromoFragment extends BaseFeatureView implements View.OnClickListener {

    /**
     * Here STATE_NONE is the loading layout itself; this class has no separate loading state.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_LOADED = 1;
    private static final int STATE_ERROR = 600;

    private static final int MSG_LOAD_WEBVIEW = 100;

    /**
     * getKeyPrefix also returns this value as the key prefix.
     */
    private final String tag = "CrossPromoFragment";
    private int loadingState;
    private View rootView;
    private FrameLayout container;
    private WebView webView;

    @Override
    protected final String getKeyPrefix() {
        return tag;
    }

    @Override
    public final String getTrackableName() {
        return "crosspromo";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_crosspromo, container, false);

        UiHelper.readTag(rootView);

        rootView.findViewById(R.id.promo_retry_button).setOnClickListener(this);
        // Kept in a field because loadPromoPage compares the WebView's parent with it.
        this.container = (FrameLayout) rootView.findViewById(R.id.container);

        // Every onCreateView shows the progress area and loads the page again, reusing the
        // existing WebView if there is one.
        setLoadingState(STATE_NONE);
        loadPromoPage();

        return rootView;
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
            // Cleared so that a later loadPromoPage builds a new WebView rather than touching a
            // destroyed one.
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // handleMessage answers MSG_LOAD_WEBVIEW by calling loadPromoPage, one second after the
        // progress area appears.
        setLoadingState(STATE_NONE);
        handler.sendEmptyMessageDelayed(MSG_LOAD_WEBVIEW, 1000L);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;

        switch (msg.what) {
            case MSG_LOAD_WEBVIEW:
                loadPromoPage();
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * STATE_NONE falls into no other case here. STATE_LOADED only shows the container and hides
     * the progress area.
     */
    private void setLoadingState(int state) {
        loadingState = state;
        switch (loadingState) {
            case STATE_NONE:
                // hide webview; show progress indicator
                container.setVisibility(View.GONE);
                rootView.findViewById(R.id.activation_progress).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.error_msg).setVisibility(View.GONE);
                rootView.findViewById(R.id.promo_retry_button).setVisibility(View.GONE);
                break;
            case STATE_LOADED:
                container.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.activation_progress).setVisibility(View.GONE);
                break;
            case STATE_ERROR:
                // hide webview; show error and retry button
                container.setVisibility(View.GONE);
                rootView.findViewById(R.id.activation_progress).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                rootView.findViewById(R.id.error_msg).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.promo_retry_button).setVisibility(View.VISIBLE);
                break;
        }
    }

    private void loadPromoPage() {
        if (webView == null) {
            final CrossPromoFragment fragment = this;
            webView = new WebView(getContext(), null);
            CosmosUpstream.applyLocale(getContext());
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);
            configureWebSettings();
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String fullUrl, Bitmap favicon) {
                    // NOP
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // A page that finishes after an error keeps the error layout; only retry or a
                    // new onCreateView resets the state.
                    if (STATE_ERROR != loadingState) {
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
                    final int sslErrorCode = error.getPrimaryError();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returns true only when a market link was handed to an activity. Otherwise
                    // false lets the WebView load the URL itself, including a market link that no
                    // app can open.
                    boolean loadingURLDone = false;
                    android.net.Uri uri = Uri.parse(url);

                    // store links are handed over to the store app
                    if (uri.getScheme().equals("market")) {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            fragment.getActivity().startActivity(intent);
                            loadingURLDone = true;
                        } catch (ActivityNotFoundException anfe) {
                        }
                    }

                    return loadingURLDone;
                }
            });
            container.addView(webView);
        } else if (webView.getParent() != container) {
            // This branch runs when the WebView is not in the current container, for example after
            // the view is rebuilt and container is a new FrameLayout. The WebView is detached from
            // its old parent first, because a View can have only one parent.
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            container.addView(webView);
        }

        WebView view = webView;
        // This runs on every call, so retry and each onCreateView restart the load.
        view.loadUrl("https://mobile.vendor.example/xpromo/android/safe/xpromo_eng.html");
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
}
