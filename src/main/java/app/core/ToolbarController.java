package app.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wires the radial menu buttons to browser actions and keeps the tab list in sync.
 */
public final class ToolbarController implements RadialMenuView.Controller, View.OnClickListener {
    /**
     * The host activity
     */
    Activity activity;
    /**
     * Host that handles UI changes
     */
    final BrowserHost host;
    /**
     * The tab manager object
     */
    TabManager tabManager;
    /**
     * The adapter of the tab scroll list
     */
    TabAdapter tabAdapter;
    /**
     * Standard icon size
     */
    int iconSize;
    /**
     * The displayed number of tabs
     */
    TextView tabCountText;
    RadialMenuView eventSource;
    /**
     * Back navigation button
     */
    RadialItem backButton;
    /**
     * Forward navigation button
     */
    RadialItem forwardButton;
    /**
     * Reload or stop loading button
     */
    RadialItem reloadButton;
    RadialItem refreshButton;
    /**
     * Navigate to Home Button
     */
    RadialItem homeButton;
    /**
     * Navigate to Bookmarks
     */
    RadialItem bookmarksButton;
    /**
     * Navigate to History
     */
    RadialItem historyButton;
    /**
     * Show a list of tabs
     */
    RadialItem tabsButton;
    /**
     * Navigate to Settings
     */
    RadialItem settingsButton;
    /**
     * Close current tab
     */
    RadialItem closeTabButton;
    /**
     * Open new tab
     */
    RadialItem newTabButton;
    /**
     * Show the download manager
     */
    RadialItem downloadsButton;
    /**
     * Share current web page
     */
    RadialItem sharePageButton;
    /**
     * Clears browser data
     */
    RadialItem clearDataButton;
    /**
     * Bookmark or unbookmark current page depending on whether the current page is already bookmarked
     */
    RadialItem favoriteButton;
    /**
     * Opens the overflow menu
     */
    RadialItem optionsButton;

    public ToolbarController(final Activity activity, final TabManager tabManager, final BrowserHost host) {
        this.activity = activity;
        this.tabManager = tabManager;
        // The dimension is truncated to whole pixels, for example 48.7 becomes 48.
        iconSize = (int) activity.getResources().getDimension(2131099749);
        this.host = host;
    }

    /**
     * Builds the buttons and puts them into the radial menu: back, forward, reload, the tab count
     * (new tab, close tab, bookmark, home) and the options (bookmarks, history, settings, clear
     * data) with the tab strip. Refresh, downloads and share are left to the options menu.
     */
    public final void attach(final RadialMenuView menu) {
        eventSource = menu;
        backButton = createButton(android.R.drawable.ic_media_previous);
        forwardButton = createButton(android.R.drawable.ic_media_next);
        reloadButton = createButton(android.R.drawable.ic_popup_sync);
        refreshButton = createButton(android.R.drawable.ic_menu_rotate);
        homeButton = createButton(android.R.drawable.ic_menu_myplaces);
        bookmarksButton = createButton(android.R.drawable.btn_star);
        historyButton = createButton(android.R.drawable.ic_menu_recent_history);
        settingsButton = createButton(android.R.drawable.ic_menu_preferences);
        closeTabButton = createButton(android.R.drawable.ic_menu_close_clear_cancel);
        newTabButton = createButton(android.R.drawable.ic_menu_add);
        downloadsButton = createButton(android.R.drawable.stat_sys_download);
        sharePageButton = createButton(android.R.drawable.ic_menu_share);
        clearDataButton = createButton(android.R.drawable.ic_menu_delete);
        favoriteButton = createButton(2131165270);
        optionsButton = createButton(android.R.drawable.ic_menu_more);
        tabCountText = new TextView(activity);
        tabCountText.setGravity(android.view.Gravity.CENTER);
        tabCountText.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
        tabsButton = new RadialItem(tabCountText);
        bindClickListener(this, backButton, forwardButton, reloadButton, refreshButton, homeButton, bookmarksButton,
                historyButton, tabsButton, settingsButton, closeTabButton, newTabButton, downloadsButton, sharePageButton,
                clearDataButton, favoriteButton);
        optionsButton.view.setOnClickListener(this);
        tabsButton.children = java.util.Arrays.asList(newTabButton, closeTabButton, favoriteButton, homeButton);
        optionsButton.children = java.util.Arrays.asList(bookmarksButton, historyButton, settingsButton, clearDataButton);
        tabAdapter = new TabAdapter(activity, tabManager);
        optionsButton.subMenu = new TabStripView(tabManager, tabAdapter);
        optionsButton.visible = true;
        menu.addItem(backButton);
        menu.addItem(forwardButton);
        menu.addItem(reloadButton);
        menu.addItem(tabsButton);
        menu.addItem(optionsButton);
        menu.setController(this);
    }

    @Override
    public final void onPrepare() {
        host.prepareMenu();
    }

    /**
     * Bind the onClick Listener for multiple views
     */
    static void bindClickListener(final View.OnClickListener onClickListener, final RadialItem... radialItems) {
        // Exactly fifteen items are read regardless of how many are passed, so callers must supply
        // at least fifteen or an ArrayIndexOutOfBoundsException is thrown; extra items are left
        // without a listener.
        for (int i = 0, itemsLength = 15; i < itemsLength; ++i) {
            radialItems[i].view.setOnClickListener(onClickListener);
        }
    }

    /**
     * Updates the tab count, the forward button and the favorite icon before the menu opens
     */
    @Override
    public final boolean canOpen() {
        // Display the number of tabs
        final int size = tabManager.getTabState().tabs.size();
        tabCountText.setText(Integer.toString(size));
        final Tab currentTab = tabManager.getCurrentTab();
        if (currentTab != null) {
            // With no current tab the forward button keeps whatever visibility it had from the
            // previous opening.
            forwardButton.visible = currentTab.webView != null && currentTab.webView.canGoForward();
        }
        // Show whether the current page is bookmarked
        final WebView webView = tabManager.getCurrentWebView();
        if (webView != null) {
            final ImageView view = (ImageView) this.favoriteButton.view;
            final BookmarkIndex bookmarks = tabManager.getBookmarkIndex();
            if ((webView != null && bookmarks.pages.get(currentTab.url) != null)) {
                view.setImageResource(2131165294);
            } else {
                view.setImageResource(2131165270);
            }
        }
        // Opening is never vetoed; this method only refreshes state shown inside the menu.
        return true;
    }

    /**
     * Event handler for RadialMenuView onClick
     */
    @Override
    public final void onClick(final View v) {
        final TabState tabState = tabManager.getTabState();
        final Tab currentTab;
        {
            int s;
            // An index outside the tab list yields a null tab rather than an exception here.
            currentTab = ((s = tabState.currentIndex) >= 0 && s < tabState.tabs.size()) ? tabState.tabs.get(s) : null;
        }
        // A null tab from the bounds check above makes this dereference throw, so every button,
        // including ones that never use the tab, requires a valid current index.
        final WebView currentWebView = currentTab.webView;
        if (backButton.view == v) {
            if (currentTab.webView != null) {
                currentTab.webView.goBack();
            }
        } else if (forwardButton.view == v) {
            if (currentTab.webView != null) {
                currentTab.webView.goForward();
            }
        } else if (reloadButton.view == v) {
            // The same button stops a page that is loading and reloads one that is not, so its
            // action follows the tab's loading flag at click time.
            if (currentTab.loading) {
                currentWebView.stopLoading();
            } else {
                currentWebView.reload();
            }
        } else if (homeButton.view == v) {
            host.showHome(false, true);
        } else if (bookmarksButton.view == v) {
            tabManager.openLibrary(LibraryPanel.Section.Bookmarks);
        } else if (historyButton.view == v) {
            tabManager.openLibrary(LibraryPanel.Section.History);
        } else if (tabsButton.view == v) {
            tabManager.showTabs();
        } else if (closeTabButton.view == v) {
            // After closing or opening a tab the home view is shown so the screen does not keep
            // displaying the previous tab.
            tabManager.closeCurrentTab();
            host.showHome(false, true);
        } else if (newTabButton.view == v) {
            tabManager.openNewTab();
            host.showHome(false, true);
        } else if (refreshButton.view == v) {
            tabManager.refreshPage();
        } else if (downloadsButton.view == v) {
            tabManager.showDownloads();
        } else if (sharePageButton.view == v) {
            tabManager.sharePage();
        } else if (settingsButton.view == v) {
            tabManager.openSettings();
        } else if (clearDataButton.view == v) {
            tabManager.clearBrowsingData();
        } else if (favoriteButton.view == v) {
            tabManager.toggleBookmark();
        } else if (optionsButton.view == v) {
            ((MainBrowserHost) host).showOptionsMenu();
        }
    }

    /**
     * Creates an ImageView to be used inside the radial button
     *
     * @param resourceId The drawable resource ID
     * @return The radial menu item
     */
    final RadialItem createButton(final int resourceId) {
        final ImageView iconView = new ImageView(this.activity);
        iconView.setImageResource(resourceId);
        iconView.setMinimumWidth(iconSize);
        iconView.setMinimumHeight(iconSize);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        // Layout params, minimum size and centering together keep every icon in a square cell of
        // iconSize pixels without scaling the drawable.
        iconView.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
        return new RadialItem(iconView);
    }

    /**
     * Controls the behavior of an adapter that fills the tab scroll list
     */
    static final class TabAdapter extends BaseAdapter implements TabStripView.SelectionListener {
        TabManager tabs;
        private int selectedIndex;
        /**
         * The list with tabs to be displayed
         */
        List<Tab> items;
        private LayoutInflater inflater;

        @Override
        public final Object getItem(final int i) {
            return items.get(i);
        }

        public TabAdapter(final Context context, final TabManager manager) {
            inflater = LayoutInflater.from(context);
            tabs = manager;
            items = new ArrayList<>();
            // -1 means no selection until setSelectedPosition is called.
            selectedIndex = -1;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final long getItemId(final int i) {
            return i;
        }

        /**
         * Builds a web page row inside the scroll list for the current
         * position.
         */
        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            final Tab tab = items.get(position);
            // A new row is inflated on every call and convertView is ignored, so rows are never
            // recycled.
            final View listItem = inflater.inflate(2131361914, null);
            final ImageView thumbnailView = (ImageView) listItem.findViewById(R.id.thumbnail);
            final TextView upperText = (TextView) listItem.findViewById(R.id.upper_text);
            final TextView lowerText = (TextView) listItem.findViewById(R.id.lower_text);
            Bitmap thumbnail;
            // Without a thumbnail the image view keeps whatever the inflated layout provides.
            if ((thumbnail = tab.getThumbnail()) != null) {
                thumbnailView.setImageBitmap(thumbnail);
            }
            // Rows after the selected position show the title in the lower text, the selected row
            // and those before it in the upper text; with selectedIndex at -1 every row uses the
            // lower text.
            if (position > this.selectedIndex) {
                upperText.setVisibility(View.GONE);
                lowerText.setText(tab.getTitle());
            } else {
                lowerText.setVisibility(View.GONE);
                upperText.setText(tab.getTitle());
            }
            // Register onClick handler
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    // The tab captured for this row is selected, not the position, so a later
                    // change to items does not redirect the click.
                    tabs.selectTab(tab);
                }
            });
            return listItem;
        }

        /**
         * Marks the selected item
         *
         * @param position The selected item position
         */
        @Override
        public final void setSelectedPosition(final int position) {
            // Only the stored index changes; rows pick it up the next time they are built.
            this.selectedIndex = position;
        }
    }
}
