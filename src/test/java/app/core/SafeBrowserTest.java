/*
 * Runs the browser end to end under Robolectric. The reputation service is bound through the
 * shadow application, the browser is reached through the banking protection screen's button, and
 * addresses are typed into the first EditText in the view tree. Three recursive, depth-first
 * helpers find the address bar, the visible WebView and the radial menu. The shadow WebView
 * records loads, history calls and the client that handles SSL errors. The tests drive the radial
 * menu by item and child index, so they depend on the menu's order.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.R;
import com.telteno.ms.reputation.WebReputationService;
import com.telteno.ms.ui.BankingProtectionActivity;
import com.telteno.parentalcontrol.ParentalControlSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

/**
 * The Safe Browser as BankingProtectionActivity opens it, bound to
 * WebReputationService. The app is unlicensed here, so every lookup gets the licence gate's
 * answer (action 5, reason -7), which the browser treats as "load".
 */
@RunWith(RobolectricTestRunner.class)
public class SafeBrowserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindReputationService() {
        // what the system hands a caller that binds WebReputationService
        WebReputationService service = Robolectric.buildService(WebReputationService.class).create().get();
        Intent bind = new Intent(app, WebReputationService.class);
        // Any bindService for an intent matching this one gets the binder of a service created
        // here, so the browser talks to WebReputationService in-process; the service is created
        // but never started.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, WebReputationService.class), service.onBind(bind));
    }

    /**
     * Goes through the real button, so the browser is built from exactly the intent that
     * BankingProtectionActivity starts; the class name is checked before that intent is used.
     */
    private BrowserActivity openFromBankingProtection() {
        BankingProtectionActivity banking = Robolectric.buildActivity(BankingProtectionActivity.class).setup().get();
        banking.findViewById(R.id.banking_protection_open_browser_btn).performClick();
        Intent started = shadowOf(banking).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
    }

    private static void type(BrowserActivity browser, String address) {
        TextView bar = findAddressBar(browser.getWindow().getDecorView());
        bar.setText(address);
        // IME_ACTION_GO runs the bar's editor-action handling as the keyboard's Go key would, and
        // idling the main looper then runs whatever that posted, including the answer to the
        // lookup and the load.
        bar.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        ShadowLooper.idleMainLooper();
    }

    private static TextView findAddressBar(View view) {
        // The first EditText found depth-first is taken as the address bar; an EditText earlier in
        // the tree would be picked instead.
        if (view instanceof android.widget.EditText) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findAddressBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static WebView shownPage(View view) {
        if (view instanceof WebView) {
            // A WebView that is not shown ends its branch with null, so only the visible tab's
            // page is returned; once a new tab is opened, this finds the new one.
            return view.isShown() ? (WebView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = shownPage(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RadialMenuView menu(View view) {
        if (view instanceof RadialMenuView) {
            return (RadialMenuView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RadialMenuView found = menu(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void safeBrowserLoadsPagesShowsSslErrorsAndRunsTheRadialMenu() {
        BrowserActivity browser = openFromBankingProtection();
        View root = browser.getWindow().getDecorView();

        type(browser, "safe.example/");
        WebView page = shownPage(root);
        assertEquals("http://safe.example/", shadowOf(page).getLastLoadedUrl());
        // unlicensed: the gate answers every address with "load", so a listed harmful one loads too
        type(browser, "http://harmful.example/");
        assertEquals("http://harmful.example/", shadowOf(page).getLastLoadedUrl());
        // No HTML was loaded in place of the address, so the harmful address itself is what the
        // page shows.
        assertNull(shadowOf(page).getLastLoadDataWithBaseURL());

        // An SSL_UNTRUSTED error with a certificate from an unknown CA; the first line of the
        // dialog checked below is the text shown for that error type.
        SslError error = new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("bank.example", "Unknown CA", new Date(0), new Date()), "https://bank.example/");
        // A one-element array lets the anonymous handler set a flag that the test reads
        // afterwards.
        final boolean[] cancelled = new boolean[1];
        // The browser's own WebViewClient is called directly, as the web engine would call it for
        // a bad certificate.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, error);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("This certificate isn't from a trusted authority.",
                ((TextView) ((ViewGroup) dialog.findViewById(R.id.ssl_error_container)).getChildAt(0)).getText().toString());
        // The positive button cancels the load: the handler's cancel is called once the looper has
        // run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(cancelled[0]);

        // the radial menu: back, forward, reload, then new tab under the tab count
        // the history the web engine keeps of the two loaded pages
        shadowOf(page).pushEntryToHistory("http://safe.example/");
        shadowOf(page).pushEntryToHistory("http://harmful.example/");
        RadialMenuView menu = menu(root);
        menu.items.get(0).view.performClick();
        menu.items.get(1).view.performClick();
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://harmful.example/");
        menu.items.get(2).view.performClick();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertEquals(1, shadowOf(page).getGoForwardInvocations());
        assertEquals(1, shadowOf(page).getReloadInvocations());
        // The first child of item 3 opens a new tab. Its page takes the old one's place in the
        // visible tree and the address bar is cleared.
        menu.items.get(3).children.get(0).view.performClick();
        WebView newTab = shownPage(root);
        assertNotSame(page, newTab);
        assertEquals("", findAddressBar(root).getText().toString());
    }

    @Test
    public void bookmarkingTwoPagesOfOneTabListsBothInTheLibrary() {
        BrowserActivity browser = openFromBankingProtection();
        RadialMenuView menu = menu(browser.getWindow().getDecorView());

        // the tab count's bookmark button on one page, then again after moving on in the same tab
        type(browser, "safe.example/");
        // Child 2 of the tab count bookmarks the page the tab shows; the second click, after the
        // next load in the same tab, adds a second bookmark instead of replacing the first.
        menu.items.get(3).children.get(2).view.performClick();
        type(browser, "news.example/");
        menu.items.get(3).children.get(2).view.performClick();

        // the options' bookmarks button lists the library's bookmarks
        menu.items.get(4).children.get(0).view.performClick();
        AlertDialog library = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter listed = library.getListView().getAdapter();
        assertEquals(2, listed.getCount());
        assertEquals("http://safe.example/", listed.getItem(0).toString());
        assertEquals("http://news.example/", listed.getItem(1).toString());
    }

    @Test
    public void blockedChildCategoryMeetsTheLicenceGateInTheSafeBrowser() {
        // A category is blocked, so the only thing that can still let the page through is the
        // missing licence.
        ParentalControlSettings parental = ParentalControlSettings.getInstance();
        parental.setParentalControlEnabled(true);
        parental.setCategoryAllowed("adult", false);
        assertTrue(parental.getBlockedCategories().contains("adult"));

        // A VIEW intent carrying the address as its data opens the browser directly, without the
        // banking screen.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://adult.example/"), app, BrowserActivity.class)).setup().get();
        // Lets the lookup's answer and the load that follows run before the check.
        ShadowLooper.idleMainLooper();

        // the category rules reach the reputation client only under an active licence
        assertEquals("http://adult.example/", shadowOf(shownPage(browser.getWindow().getDecorView())).getLastLoadedUrl());
    }
}
