/*
 * The constructor only stores the client in a public final field. It never calls setWebViewClient,
 * so whoever installs clients on the view decides where page events go.
 */
package app.core;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A tab's web view that keeps the client the page events go to once the browser's own dialogs
 * are done with them (e.g. an SSL error the user has seen: the plain client cancels the load).
 */
public final class WebClientWrapper extends WebView {
    public final WebViewClient listener;

    public WebClientWrapper(Context context, WebViewClient listener) {
        super(context);
        this.listener = listener;
    }
}
