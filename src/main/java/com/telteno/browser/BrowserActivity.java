/*
 * Builds its views in code, binds the reputation service and opens a first tab. An intent carrying
 * an address opens it, and an intent with an address that arrives later gets a fresh tab. navigate
 * records the address on the tab and starts a reputation lookup, or queues it until the service
 * connects. The answer arrives through a Verdict callback, which moves it to the UI thread, and
 * apply then chooses between the block page, a normal load and the safe-search address. Page
 * callbacks find their tab by view through tabManager.
 */
package com.telteno.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.reputation.IRequestCallback;
import com.telteno.ms.reputation.IWebReputation;
import com.telteno.ms.reputation.RequestResponse;
import com.telteno.ms.reputation.WebReputationService;

import java.util.ArrayList;
import java.util.List;

import app.core.AuthCancelCallback;
import app.core.AuthCredentialsCallback;
import app.core.BrowserController;
import app.core.HttpAuthDialogs;
import app.core.MainBrowserHost;
import app.core.RadialMenuView;
import app.core.SafeSearch;
import app.core.SslErrorDialog;
import app.core.Tab;
import app.core.TabManager;
import app.core.ToolbarController;

/**
 * The Safe Browser. Every address a tab is to open is first looked up at the web reputation
 * service; it loads only on the service's answer. Harmful ones (an answer with reason 0 and an
 * action other than 4 to 7) get the block page instead, banking sites (7) the banking mark and
 * search pages (6) their safe-search address. SSL errors and sign-in requests go to the browser
 * dialogs; the radial menu at either edge runs the tab actions.
 */
public class BrowserActivity extends Activity implements MainBrowserHost {
    private TabManager tabManager;
    private ToolbarController toolbar;
    private SslErrorDialog sslErrorDialog;
    private FrameLayout content;
    private EditText addressBar;
    private TextView bankingMark;
    /**
     * Null before the service connects, after it disconnects, and after a lookup call fails;
     * navigate queues lookups while it is null.
     */
    private IWebReputation reputation;
    /**
     * Lookups asked for before the reputation service was connected.
     */
    private final List<Runnable> waiting = new ArrayList<>();

    /**
     * Its callbacks run on the main thread, as navigate and apply do, so waiting is only touched
     * from that one thread.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            reputation = IWebReputation.Stub.asInterface(service);
            // Queued lookups now call the service in the order navigate queued them.
            for (Runnable lookup : waiting) {
                lookup.run();
            }
            waiting.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later navigations queue their lookups again until the service reconnects.
            reputation = null;
        }
    };

    private final WebViewClient client = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the address itself, for views that belong to
            // no known tab.
            Tab tab = tabManager.findTab(view);
            if (tab == null) {
                return false;
            }
            // links and redirects are checked like typed addresses
            navigate(tab, url);
            // Returning true cancels the WebView's own load; the page loads later in apply, if the
            // answer allows it.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            // tab.loading is also set by navigate and cleared by showBlockPage, so it covers the
            // lookup wait as well as the page load.
            Tab tab = tabManager.findTab(view);
            if (tab != null) {
                tab.loading = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Tab tab = tabManager.findTab(view);
            if (tab != null) {
                tab.loading = false;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Tab tab = tabManager.findTab(view);
            if (tab != null) {
                // Kept on the tab until apply clears it for the next allowed load.
                tab.sslError = error;
            }
            sslErrorDialog.showSslErrorDialog(view, handler, error);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            Tab tab = tabManager.findTab(view);
            new HttpAuthDialogs(BrowserActivity.this, host, realm, new AuthCredentialsCallback(sslErrorDialog, handler),
                    new AuthCancelCallback(sslErrorDialog, handler, tab)).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        addressBar = new EditText(this);
        addressBar.setSingleLine(true);
        addressBar.setHint(R.string.browser_address_hint);
        addressBar.setImeOptions(EditorInfo.IME_ACTION_GO);
        addressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String text = v.getText().toString().trim();
                if (text.length() != 0) {
                    navigate(tabManager.getCurrentTab(), text.contains("://") ? text : "http://" + text);
                }
                // Returns true even for blank text, so the editor's default handling of the action
                // does not run.
                return true;
            }
        });
        bankingMark = new TextView(this);
        bankingMark.setText(R.string.browser_banking_mark);
        bankingMark.setVisibility(View.GONE);
        content = new FrameLayout(this);
        page.addView(addressBar);
        page.addView(bankingMark);
        // Zero height with weight 1 lets the tab content take all the space left below the address
        // bar and the banking mark.
        page.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        RadialMenuView menu = new RadialMenuView(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(page);
        root.addView(menu);
        setContentView(root);

        // tabManager must exist before the toolbar, the SSL dialog and the first tab, all of which
        // use it. Any lookup from the intent opened below is queued until the binding connects.
        tabManager = new TabManager(this, this, client, new WebChromeClient());
        toolbar = new ToolbarController(this, tabManager, this);
        toolbar.attach(menu);
        sslErrorDialog = new SslErrorDialog(this, new BrowserController(tabManager));
        bindService(new Intent(this, WebReputationService.class), connection, BIND_AUTO_CREATE);
        // showHome reads the current tab, so a tab is opened first.
        tabManager.openNewTab();
        showHome(false, true);
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent with an address gets a fresh tab; open then navigates that new current
        // tab.
        if (intent.getDataString() != null) {
            tabManager.openNewTab();
            showHome(false, true);
        }
        open(intent);
    }

    private void open(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            navigate(tabManager.getCurrentTab(), url);
        }
    }

    /**
     * Looks the address up and opens it in the tab on the service's answer.
     */
    final void navigate(final Tab tab, final String url) {
        // Stored before the lookup, so apply can tell whether an answer is still the latest one
        // for this tab.
        tab.url = url;
        tab.loading = true;
        if (tab == tabManager.getCurrentTab()) {
            addressBar.setText(url);
            bankingMark.setVisibility(View.GONE);
        }
        // On a failed call, the service is treated as gone and this same lookup is queued for the
        // next connection.
        Runnable lookup = new Runnable() {
            @Override
            public void run() {
                try {
                    reputation.lookupReputation(new Verdict(tab, url), url);
                } catch (RemoteException e) {
                    reputation = null;
                    waiting.add(this);
                }
            }
        };
        if (reputation == null) {
            waiting.add(lookup);
        } else {
            lookup.run();
        }
    }

    /**
     * The answer of the reputation service for one address of one tab.
     */
    final class Verdict extends IRequestCallback.Stub {
        private final Tab tab;
        private final String url;

        Verdict(Tab tab, String url) {
            this.tab = tab;
            this.url = url;
        }

        @Override
        public void deliverResponse(final RequestResponse response) {
            // The service calls back on a binder thread, and views may only be changed on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    apply(tab, url, response);
                }
            });
        }
    }

    final void apply(Tab tab, String url, RequestResponse response) {
        // an answer for a tab closed or moved on meanwhile is dropped
        if (!tabManager.getTabs().contains(tab) || !url.equals(tab.url)) {
            return;
        }
        // For example, status 7 with reason 0 loads with the banking mark, while status 2 with
        // reason 0 gets the block page. Any non-zero reason loads the address whatever the status,
        // rewritten when the status is 6.
        boolean allowed = response.status >= 4 && response.status <= 7;
        if (response.reason == 0 && !allowed) {
            showBlockPage(tab, url);
            return;
        }
        // The banking mark is shared by all tabs, so only an answer for the visible tab changes
        // it.
        if (tab == tabManager.getCurrentTab()) {
            bankingMark.setVisibility(response.reason == 0 && response.status == 7 ? View.VISIBLE : View.GONE);
        }
        // Cleared so an SSL error from an earlier page does not stay attached to the new load.
        tab.sslError = null;
        tab.webView.loadUrl(response.status == 6 ? SafeSearch.rewriteUrl(url) : url);
    }

    private void showBlockPage(Tab tab, String url) {
        tab.loading = false;
        // Both strings are escaped, and the text contains the address, so markup in the address is
        // shown as text.
        String html = "<html><body><h2>" + Html.escapeHtml(getString(R.string.browser_blocked_title)) + "</h2><p>"
                + Html.escapeHtml(getString(R.string.browser_blocked_text, url)) + "</p></body></html>";
        // No base URL is given, so the page is not tied to the blocked address, and tab.url still
        // holds that address.
        tab.webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    public void prepareMenu() {
        addressBar.clearFocus();
    }

    @Override
    public void showHome(boolean animate, boolean resetTopBar) {
        Tab tab = tabManager.getCurrentTab();
        // Replaces whichever tab view was shown with the current tab's view.
        content.removeAllViews();
        content.addView(tab.contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        bankingMark.setVisibility(View.GONE);
        if (resetTopBar) {
            getTopBar().reset();
        }
        // A tab with no address yet gets the keyboard focus in the address bar.
        if (TextUtils.isEmpty(tab.url)) {
            addressBar.requestFocus();
        }
    }

    @Override
    public TopBar getTopBar() {
        // A new, stateless object on each call; reset always reads the tab that is current at that
        // moment.
        return new TopBar() {
            @Override
            public void reset() {
                Tab tab = tabManager.getCurrentTab();
                addressBar.setText(tab != null && tab.url != null ? tab.url : "");
            }
        };
    }

    @Override
    public void showOptionsMenu() {
        new AlertDialog.Builder(this)
                .setItems(new String[]{getString(R.string.browser_refresh), getString(R.string.browser_downloads), getString(R.string.browser_share)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positions follow the string array: 0 refreshes, 1 shows
                                // downloads, and anything else shares.
                                if (which == 0) {
                                    tabManager.refreshPage();
                                } else if (which == 1) {
                                    tabManager.showDownloads();
                                } else {
                                    tabManager.sharePage();
                                }
                            }
                        })
                .show();
    }

    @Override
    public void onBackPressed() {
        WebView webView = tabManager.getCurrentWebView();
        // Back walks the current tab's history first and leaves the activity only when there is no
        // earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onCreate; lookups still waiting are never sent.
        unbindService(connection);
        super.onDestroy();
    }
}
