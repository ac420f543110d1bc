/*
 * Holds the state of one browser tab: its web view, the view shown in its place, the current URL,
 * the loading flag and the SSL error. The title and favicon are read live from the web view.
 */
package app.core;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.WebView;

/**
 * One tab of the Safe Browser: its web view, the page it shows and whether it is loading.
 */
public final class Tab {
    public final WebView webView;
    /**
     * The view shown for the tab; the web view itself, or a warning page in its place.
     */
    public View contentView;
    public boolean loading;
    public String url;
    /**
     * The SSL error of the page on show, null when its certificate was valid.
     */
    public SslError sslError;

    public Tab(WebView webView) {
        this.webView = webView;
        // A new tab shows its own web view until something else is put into contentView.
        this.contentView = webView;
    }

    public final String getTitle() {
        String title = webView.getTitle();
        // Falls back from the page title to the URL and then to "". For example, a page with an
        // empty title at URL u gives u.
        return title != null && title.length() > 0 ? title : (url != null ? url : "");
    }

    public final Bitmap getThumbnail() {
        return webView.getFavicon();
    }
}
