/*
 * Keeps the tab list and the current index in one TabState, and every operation goes through it.
 * getCurrentTab resolves the index to a tab, and the menu actions (reload, share, settings,
 * clearing data, bookmarks, library, tab list) act on that tab or on all tabs. Each new tab gets a
 * web view wired to the shared WebViewClient and WebChromeClient, with JavaScript on. Bookmarks
 * are kept in a BookmarkIndex whose pages map is keyed by URL. selectTab also asks the host to
 * show its home view after changing the index.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens, closes and selects the tabs of the Safe Browser, and runs the menu actions on the tab
 * on show. Every tab's web view reports to the browser's clients.
 */
public final class TabManager {
    private final Activity activity;
    private final BrowserHost host;
    private final WebViewClient client;
    private final WebChromeClient chromeClient;
    private final TabState tabState = new TabState();
    private final BookmarkIndex bookmarkIndex = new BookmarkIndex();

    public TabManager(Activity activity, BrowserHost host, WebViewClient client, WebChromeClient chromeClient) {
        this.activity = activity;
        this.host = host;
        this.client = client;
        this.chromeClient = chromeClient;
    }

    public final TabState getTabState() {
        return tabState;
    }

    public final List<Tab> getTabs() {
        return tabState.tabs;
    }

    public final BookmarkIndex getBookmarkIndex() {
        return bookmarkIndex;
    }

    public final Tab getCurrentTab() {
        int index = tabState.currentIndex;
        // An index of -1, or one past the end after a removal, gives null rather than an
        // exception.
        return index >= 0 && index < tabState.tabs.size() ? tabState.tabs.get(index) : null;
    }

    public final WebView getCurrentWebView() {
        Tab tab = getCurrentTab();
        return tab != null ? tab.webView : null;
    }

    /**
     * The tab whose web view is the given one, or null.
     */
    public final Tab findTab(WebView webView) {
        for (Tab tab : tabState.tabs) {
            if (tab.webView == webView) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Opens an empty tab and puts it on show.
     */
    public final Tab openNewTab() {
        // The wrapped client is the plain one: after the SSL error dialog it cancels the load.
        WebClientWrapper webView = new WebClientWrapper(activity, new WebViewClient());
        // Installs the shared client on this view, so page events of every tab reach the same
        // client.
        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        Tab tab = new Tab(webView);
        tabState.tabs.add(tab);
        // The new tab becomes current; no host call is made here.
        tabState.currentIndex = tabState.tabs.size() - 1;
        return tab;
    }

    public final void selectTab(Tab tab) {
        // Tab does not override equals, so only a tab object from this list is found; any other
        // tab is ignored.
        int index = tabState.tabs.indexOf(tab);
        if (index >= 0) {
            tabState.currentIndex = index;
            host.showHome(false, true);
        }
    }

    /**
     * Closing the last tab leaves a new empty one, so there is always a tab on show.
     */
    public final void closeTab(Tab tab) {
        int index = tabState.tabs.indexOf(tab);
        if (index < 0) {
            return;
        }
        // The tab is removed before its web view is destroyed, so the list never holds a destroyed
        // web view.
        tabState.tabs.remove(index);
        tab.webView.destroy();
        if (tabState.tabs.isEmpty()) {
            // The replacement tab becomes current through openNewTab, which sets the index to 0.
            openNewTab();
        } else if (tabState.currentIndex >= index) {
            tabState.currentIndex = Math.max(0, tabState.currentIndex - 1);
        }
    }

    public final void closeCurrentTab() {
        // With no tab on show, the null tab is not found in the list (as long as the list holds no
        // null), so nothing closes.
        closeTab(getCurrentTab());
    }

    public final void refreshPage() {
        WebView webView = getCurrentWebView();
        if (webView != null) {
            webView.reload();
        }
    }

    public final void showDownloads() {
        // Opens the system downloads list through DownloadManager's view action.
        activity.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
    }

    public final void sharePage() {
        Tab tab = getCurrentTab();
        if (tab != null && tab.url != null) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, tab.getTitle());
            send.putExtra(Intent.EXTRA_TEXT, tab.url);
            // A chooser with no title lets the user pick the target app on every share.
            activity.startActivity(Intent.createChooser(send, null));
        }
    }

    /**
     * JavaScript and images on or off for every tab.
     */
    public final void openSettings() {
        WebView current = getCurrentWebView();
        // The dialog starts from the current tab's settings. The array is shared with the listener
        // and keeps the latest choice for both boxes.
        final boolean[] values = {current.getSettings().getJavaScriptEnabled(), current.getSettings().getLoadsImagesAutomatically()};
        new AlertDialog.Builder(activity)
                .setMultiChoiceItems(new String[]{"JavaScript", "Images"}, values, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        values[which] = isChecked;
                        // Every change writes both settings to all open tabs, so a tab whose
                        // settings differed is brought in line too.
                        for (Tab tab : tabState.tabs) {
                            tab.webView.getSettings().setJavaScriptEnabled(values[0]);
                            tab.webView.getSettings().setLoadsImagesAutomatically(values[1]);
                        }
                    }
                })
                .show();
    }

    /**
     * Drops the history, cache, cookies and web storage of all tabs.
     */
    public final void clearBrowsingData() {
        for (Tab tab : tabState.tabs) {
            tab.webView.clearHistory();
            tab.webView.clearCache(true);
        }
        // Cookies and web storage are not per tab, so they are cleared once after the loop.
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
    }

    /**
     * Bookmarks the page on show, or drops its bookmark when it has one.
     */
    public final void toggleBookmark() {
        Tab tab = getCurrentTab();
        if (tab == null || tab.url == null) {
            return;
        }
        // remove returns null only when the URL had no bookmark, so one call both tests for the
        // bookmark and drops it.
        if (bookmarkIndex.pages.remove(tab.url) == null) {
            // Each entry holds the URL at index 0 and the title at save time at index 1, the order
            // openLibrary reads.
            bookmarkIndex.pages.put(tab.url, new String[]{tab.url, tab.getTitle()});
        }
    }

    /**
     * Lists the bookmarks or the current tab's history; choosing one loads it in the tab.
     */
    public final void openLibrary(LibraryPanel.Section section) {
        final List<String> urls = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        if (section == LibraryPanel.Section.Bookmarks) {
            for (String[] page : bookmarkIndex.pages.values()) {
                urls.add(page[0]);
                titles.add(page[1]);
            }
        } else {
            WebBackForwardList history = getCurrentWebView().copyBackForwardList();
            // Walking the back-forward list from its end lists the history newest first.
            for (int i = history.getSize() - 1; i >= 0; i--) {
                urls.add(history.getItemAtIndex(i).getUrl());
                titles.add(history.getItemAtIndex(i).getTitle());
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(section.name())
                .setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The current web view is looked up when the item is tapped, and that tab
                        // loads the URL.
                        getCurrentWebView().loadUrl(urls.get(which));
                    }
                })
                .show();
    }

    /**
     * Lists the open tabs; choosing one puts it on show.
     */
    public final void showTabs() {
        ToolbarController.TabAdapter adapter = new ToolbarController.TabAdapter(activity, this);
        // The adapter gets the live tab list, not a copy.
        adapter.items = getTabs();
        adapter.setSelectedPosition(tabState.currentIndex);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setAdapter(adapter, null).create();
        dialog.show();
    }
}
