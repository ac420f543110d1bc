/*
 * Wraps a TabManager; currentWebView asks it afresh on each call, so the answer follows tab
 * switches.
 */
package app.core;

import android.webkit.WebView;

/**
 * What the browser dialogs need of the browser: its tabs and the web view on show.
 */
public final class BrowserController {
    public final TabManager tabManager;

    public BrowserController(TabManager tabManager) {
        this.tabManager = tabManager;
    }

    public final WebView currentWebView() {
        return tabManager.getCurrentWebView();
    }
}
