/*
 * Fragment that fills the side navigation drawer and turns its taps into page changes, new screens
 * or link openings. onViewCreated binds each menu row to a page type, tags the "Learn more" rows
 * with their list position and makes the fragment the click listener for all of them. onClick does
 * no work itself: it posts a message, and handleMessage carries out the action on the Handler
 * created at the end of onViewCreated. onResume takes the drawer and the PageNavigator from
 * MainActivity, shows only the rows the user may see and marks the current page. PageNavigator and
 * LicenseManager callbacks then keep the selection, warning marks and row visibility up to date.
 */
package com.telteno.ms.ui.pagenavigation;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.telteno.ms.R;
import com.telteno.ms.engine.SecurityCodeCache;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.AboutActivity;
import com.telteno.ms.ui.LearnMoreItemAdapter;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;
import com.telteno.ms.ui.pagenavigation.PageNavigator.PageWarningLevel;

import app.core.AppEnvironment;
import app.core.LicenseManager;
import app.core.LicenceInfo;

public class NavigationMenuManager extends Fragment implements View.OnClickListener, PageNavigator.OnPageChangedListener, Handler.Callback, LicenseManager.StateListener {

    /**
     * Links a layout view id to the page it opens and to the id of its notification badge view,
     * where 0 means the row has no badge; view stays null until addMenuItem looks it up.
     */
    class MenuItem {
        final int viewId;
        final PageType pageType;
        final int badgeId;
        View view;

        public MenuItem(final int viewId, final PageType pageType, final int badgeId) {
            this.viewId = viewId;
            this.pageType = pageType;
            this.badgeId = badgeId;
        }
    }

    /**
     * Keyed by viewId, so handleMessage can go straight from a clicked view's id to its page type;
     * SparseArray iterates in key order, not in the order the items were added.
     */
    private final SparseArray<MenuItem> menuItems = new SparseArray<MenuItem>();
    /**
     * 0 means nothing is selected yet; menuItems.get(0) then returns null, so the first selectPage
     * call has nothing to deselect.
     */
    private int selectedViewId = 0;

    /**
     * Message codes dispatched by the switch in handleMessage, so each value must stay distinct.
     * MSG_MENU_ITEM_BASE carries the clicked view id in arg1, and MSG_SHOW_LEARN_MORE_ITEM carries
     * a learn-more row position.
     */
    private static final int MSG_CLOSE_DRAWER = 1;
    private static final int MSG_UPDATE_ITEMS = 7;
    private static final int MSG_ABOUT = 4;
    private static final int MSG_BROWSE_MORE_APPS = 3;
    private static final int MSG_SETTINGS = 5;
    private static final int MSG_MENU_ITEM_BASE = 6;
    private static final int MSG_SHOW_LEARN_MORE = 8;
    private static final int MSG_SHOW_LEARN_MORE_ITEM = 9;
    private static final int MSG_REFRESH_CONTENT = 2;

    private PageNavigator pageNavigator;
    private DrawerLayout drawerLayout;
    private LearnMoreItemAdapter learnMoreAdapter;
    private MenuItemView learnMoreToggle;
    private ViewGroup learnMoreContainer;
    private Handler handler;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        AppEnvironment.getInstance();
        View view;
        // The layout variant depends on whether this endpoint template string is empty;
        // updateMenuItems repeats the same test for badges and the footer, so both places follow
        // the layout picked here.
        if (!"https://%1$s.api.example/client-api/v3/clients/me/products/main".isEmpty()) {
            view = inflater.inflate(R.layout.drawer_navigation_menu_y, container, false);
        } else {
            view = inflater.inflate(R.layout.drawer_navigation_menu_s, container, false);
        }
        UiHelper.readTag(view);
        return view;
    }

    private View menuFooter;

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        menuFooter = view.findViewById(R.id.drawermenu_footer);

        // Each id must exist in the inflated layout; otherwise item.view is null and the
        // click-listener loop below throws a NullPointerException.
        addMenuItem(new MenuItem(R.id.drawermenu_item_subscription, PageType.SUBSCRIBE, 0));
        addMenuItem(new MenuItem(R.id.drawermenu_item_equals_vpn, PageType.SAFE_HOME, R.id.drawermenu_badge_equals_vpn));
        addMenuItem(new MenuItem(R.id.drawermenu_item_pin, PageType.FINDER, 0));
        addMenuItem(new MenuItem(R.id.drawermenu_item_statistics, PageType.STATISTICS, 0));
        addMenuItem(new MenuItem(R.id.drawermenu_item_summary, PageType.HOME, R.id.drawermenu_badge_summary));
        addMenuItem(new MenuItem(R.id.drawermenu_item_antivirus, PageType.ANTI_VIRUS, R.id.drawermenu_badge_antivirus));
        addMenuItem(new MenuItem(R.id.drawermenu_item_appinsights, PageType.APPLICATION_PRIVACY, 0));
        addMenuItem(new MenuItem(R.id.drawermenu_item_youniverse, PageType.YOUNITED, 0));
        addMenuItem(new MenuItem(R.id.drawermenu_item_parental, PageType.PARENTAL_CONTROL, R.id.drawermenu_badge_parental));
        addMenuItem(new MenuItem(R.id.drawermenu_item_safebrowser, PageType.SAFE_BROWSER, 0));
        addMenuItem(new MenuItem(R.id.drawermenu_item_about, PageType.ABOUT, 0));
        addMenuItem(new MenuItem(R.id.drawermenu_item_settings, PageType.SETTINGS, 0));
        addMenuItem(new MenuItem(R.id.drawermenu_item_cross_promo, PageType.CROSS_PROMO, 0));

        // Set up menu item click listeners
        for (int i=0; i<menuItems.size(); i++) {
            // Every row shares this fragment as its listener, and onClick tells the rows apart by
            // view id.
            menuItems.valueAt(i).view.setOnClickListener(this);
        }

        // Set up "Learn more..." section
        learnMoreAdapter = new LearnMoreItemAdapter(getActivity());
        learnMoreToggle = (MenuItemView) view.findViewById(R.id.drawermenu_learn_more_toggle);
        // The toggle shares the same listener and is matched by its own id in onClick, ahead of
        // the learn-more tag check.
        view.findViewById(R.id.drawermenu_learn_more_toggle).setOnClickListener(this);
        learnMoreContainer = (ViewGroup) view.findViewById(R.id.drawermenu_learn_more_container);

        // Set up a transition listener, which will scroll the view to the bottom when
        // expanding the section
        final ViewGroup parent = (ViewGroup) learnMoreContainer.getParent();
        // With no parent there is nothing to attach the transition to, so the section then expands
        // and collapses without animation or auto-scroll.
        if (parent != null) {
            LayoutTransition lt = new LayoutTransition();
            lt.setDuration(200);
            lt.addTransitionListener(new LayoutTransition.TransitionListener() {

                @Override
                public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                }

                @Override
                public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                    // Only APPEARING triggers the scroll, so collapsing the section leaves the
                    // scroll position where it is.
                    if (transitionType == LayoutTransition.APPEARING) {
                        // If the container is inside a scrolling view, scroll it to the bottom to make the
                        // newly-appeared items best visible to the user
                        ScrollView scrollView = findParentScrollView(container);
                        if (scrollView != null) {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }
                }
            });
            parent.setLayoutTransition(lt);
        }

        // Needs learnMoreToggle and learnMoreContainer, so it must come after the lookups above.
        refreshLearnMoreList();
        handler = new Handler(this);
    }

    /**
     * Returns the closest {@link ScrollView} up the View hierarchy
     * @param view View to start from
     * @return first {@link ScrollView} up the parent tree, or null
     */
    private static ScrollView findParentScrollView(View view) {
        // Climbs one ancestor per loop turn until a ScrollView is found or the root's null parent
        // ends the walk.
        ViewParent parent = view.getParent();
        while (parent != null) {
            try {
                // Either the cast succeeds and returns, or it throws and the loop moves on; for a
                // container inside a LinearLayout inside a ScrollView, the first cast fails and
                // the second returns the ScrollView.
                return (ScrollView) parent;
            } catch (ClassCastException ignoredException) {
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Rebuilds the learn-more rows from the adapter; the position tag under R.id.tag_id is what
     * onClick uses to tell these rows from menu items.
     */
    private void refreshLearnMoreList() {
        learnMoreAdapter.notifyDataSetChanged();
        if (learnMoreAdapter.getCount() == 0) {
            // No side content to show, hide whole item
            learnMoreToggle.setVisibility(View.GONE);
        } else {
            learnMoreToggle.setVisibility(View.VISIBLE);
            // Clearing first keeps repeated calls, from onViewCreated and from every
            // updateMenuItems, from stacking duplicate rows.
            learnMoreContainer.removeAllViews();
            for (int position = 0; position < learnMoreAdapter.getCount(); position++) {
                View view = learnMoreAdapter.getView(position, null, learnMoreContainer);
                view.setTag(R.id.tag_id, position);
                view.setOnClickListener(this);
                learnMoreContainer.addView(view);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host to be MainActivity. The drawer and navigator are fetched
        // again on every resume, so drawerLayout stays null before the first resume.
        MainActivity activity = (MainActivity) getActivity();
        drawerLayout = (DrawerLayout)activity.findViewById(R.id.drawer_layout);
        pageNavigator = activity.pageNavigator;
        updateMenuItems();
        // The entry is keyed by this class's name.
        pageNavigator.listeners.put(this.getClass().getName(), this);
        // Runs after updateMenuItems so the highlight lands on a row whose visibility is already
        // settled.
        selectPage(pageNavigator.currentPage);
        // Pairs with removeListener in onPause, so license changes reach this fragment only while
        // it is resumed.
        LicenseManager.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        // Removes the listener added in onResume, so license events stop reaching a fragment that is
        // going away.
        LicenseManager.getInstance().removeListener(this);
        super.onPause();
    }

    /**
     * Updates the menu items to reflect whether the user is allowed to access them
     */
    private void updateMenuItems() {
        final FragmentActivity activity = getActivity();

        refreshLearnMoreList();

        // Ensure that items are visible or hidden, based on whether the user is allowed to access
        // them
        boolean hasVisibleItems = false;
        for (int i=0; i<menuItems.size(); i++) {
            MenuItem item = menuItems.valueAt(i);
            MenuItemView view = (MenuItemView) item.view;
            // Passing true asks whether the row should be shown at all, and passing false asks
            // whether the user may use it. A row that passes the first check but fails the second
            // stays visible but dimmed.
            if (PageNavigator.isPageAvailable(activity, item.pageType, true)) {
                // User should see the item
                view.setVisibility(View.VISIBLE);
                // The footer counts only visible rows whose enabledFlag is set, so a menu of
                // visible but disabled rows still hides it.
                if (view.enabledFlag) {
                    hasVisibleItems = true;
                }
                // Dim the item if user is not allowed to interact
                view.setDimmed(!PageNavigator.isPageAvailable(activity, item.pageType, false));
            } else {
                // User should not see the item
                view.setVisibility(View.GONE);
                // Also hide the item's notification badge
                AppEnvironment.getInstance();
                // The badge is hidden only in this layout variant and only for items with a
                // non-zero badgeId. It is looked up through the activity rather than this
                // fragment's view.
                if (!"https://%1$s.api.example/client-api/v3/clients/me/products/main".isEmpty() && item.badgeId != 0) {
                    getActivity().findViewById(item.badgeId).setVisibility(View.GONE);
                }
            }
        }

        AppEnvironment.getInstance();
        // The footer is adjusted only in the other layout variant; in this one its visibility is
        // left as inflated.
        if ("https://%1$s.api.example/client-api/v3/clients/me/products/main".isEmpty()) {
            // Hide the footer if nothing interesting to show
            menuFooter.setVisibility(hasVisibleItems ? View.VISIBLE : View.GONE);
        }

        // The view with id ts is hidden on every update, whatever the access checks say.
        getActivity().findViewById(R.id.ts).setVisibility(View.GONE);
    }

    /**
     * Adds a menu item to the menu
     * @param item {@link MenuItem} instance describing the menu item
     */
    private void addMenuItem(final MenuItem item) {
        // Must run from onViewCreated or later, because getView() returns the view from
        // onCreateView only from that point on.
        View view = getView();
        assert(view != null);
        item.view = view.findViewById(item.viewId);
        // A second item with the same viewId replaces the first in the map.
        menuItems.put(item.viewId, item);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // Checked first, so tapping the row of the page already shown only closes the drawer,
        // whatever that row is.
        if (id == selectedViewId) {
            // User clicked the currently active item
            handler.sendEmptyMessage(MSG_CLOSE_DRAWER);
        } else if (id == R.id.drawermenu_item_equals_vpn) {
            // This row refreshes the fragment already on screen instead of going through page
            // navigation.
            handler.sendEmptyMessage(MSG_REFRESH_CONTENT);
        } else if (id == R.id.drawermenu_item_about) {
            handler.sendEmptyMessage(MSG_ABOUT);
        } else if (id == R.id.drawermenu_item_settings) {
            handler.sendEmptyMessage(MSG_SETTINGS);
        } else if (id == R.id.drawermenu_learn_more_toggle) {
            handler.sendEmptyMessage(MSG_SHOW_LEARN_MORE);
        } else {
            // Only rows built in refreshLearnMoreList carry this tag, so menu rows fall through to
            // the else branch.
            Integer tagId = (Integer) view.getTag(R.id.tag_id);
            if (tagId != null) {
                // User clicked an item in "Learn more..." section
                Message message = handler.obtainMessage(MSG_SHOW_LEARN_MORE_ITEM, tagId.intValue(), 0);
                handler.sendMessage(message);
            } else {
                // User clicked a menu item
                Message message = handler.obtainMessage(MSG_MENU_ITEM_BASE, id, 0);
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Finds and returns the menu item view with specified page type
     * @param pageType {@link PageType} of the view
     * @return Page menu view of the page, or null if no such view can be found
     */
    private MenuItemView findMenuItemView(final PageType pageType) {
        // Linear scan that returns the first item with a matching page type.
        for (int i=0; i<menuItems.size(); i++) {
            MenuItem item = menuItems.valueAt(i);
            if (item.pageType == pageType) {
                return (MenuItemView) item.view;
            }
        }
        return null;
    }

    @Override
    public final void onPageChanged(final PageType pageType) {
        // drawerLayout is null until the first onResume, so page changes before then only update
        // the selection.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
        selectPage(pageType);
    }

    @Override
    public final void onWarningLevelChanged(final PageType pageType, final PageWarningLevel warningLevel) {
        // Any warning level other than NONE lights up the row's status mark.
        boolean highlighted = (warningLevel != PageWarningLevel.NONE);
        MenuItemView view = findMenuItemView(pageType);
        if (view != null) {
            view.setStatus(highlighted);
        }
    }

    /**
     * Updates the indication of the currently-active page within the menu
     * @param pageType {@link PageType} of the page to mark as active
     */
    private void selectPage(final PageType pageType) {
        // Remove selection from the previously-selected item
        MenuItem oldMenuItem = menuItems.get(selectedViewId);
        if (oldMenuItem != null) {
            oldMenuItem.view.setSelected(false);
        }
        // Set flag for the item which should be selected
        MenuItemView view = findMenuItemView(pageType);
        if (view != null) {
            // Remembered so the next call can clear it. When no row matches the page, the old row
            // is still deselected, but selectedViewId keeps its old id.
            selectedViewId = view.getId();
            view.setSelected(true);
        }
    }

    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        final Context context = getActivity();
        boolean handled = true;

        switch (message.what) {

        case MSG_SHOW_LEARN_MORE:
            // Flips visibility; the LayoutTransition set up in onViewCreated animates the change,
            // and on expand it scrolls to the bottom.
            learnMoreContainer.setVisibility(learnMoreContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            break;

        case MSG_REFRESH_CONTENT:
            UiHelper.refreshFeatureView(pageNavigator.currentFragment);
            // Close menu after 200ms
            handler.removeMessages(MSG_CLOSE_DRAWER);
            handler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 200);
            // Uses the same event code as the other menu actions, with the page ordinal and TRUE
            // for a completed action.
            TrackingHelper.getInstance().track(36, PageType.SAFE_HOME.ordinal(), Boolean.TRUE);
            break;

        case MSG_BROWSE_MORE_APPS:
            UiHelper.openMarketOrApp(getActivity());
            TrackingHelper.getInstance().track(36, PageType.YOUNITED.ordinal(), Boolean.TRUE);
            break;

        case MSG_MENU_ITEM_BASE:
            // arg1 holds the clicked view id set in onClick.
            PageType pageType = menuItems.get(message.arg1).pageType;
            boolean available = false;
            // Fallback order: the requested page, then SUBSCRIBE, then HOME. For example, with
            // ANTI_VIRUS locked and SUBSCRIBE available, the user lands on SUBSCRIBE and available
            // stays false.
            if (PageNavigator.isPageAvailable(context, pageType, false)) {
                pageNavigator.navigateTo(pageType);
                available = true;
            } else {
                // Navigate user to the "Purchase" page instead
                if (PageNavigator.isPageAvailable(context, PageType.SUBSCRIBE, false)) {
                    pageNavigator.navigateTo(PageType.SUBSCRIBE);
                } else { // otherwise fall back to the Summary page
                	pageNavigator.navigateTo(PageType.HOME);
                }
            }
            // Tracks the requested page type even when the user was redirected, with available
            // showing whether the redirect happened.
            TrackingHelper.getInstance().track(36, pageType.ordinal(), available);
            break;

        case MSG_CLOSE_DRAWER:
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
            break;

        case MSG_ABOUT:
            SecurityCodeCache.getInstance().askSecurityCode = false;

            Intent intent = new Intent(context, AboutActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an AboutActivity already in the task and finishes the
            // activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            // Called right after startActivity so the custom animation replaces the default one
            // for this transition.
            getActivity().overridePendingTransition(R.anim.fade_in_forward, R.anim.empty);
            closeDrawer();
            TrackingHelper.getInstance().track(36, PageType.ABOUT.ordinal(), Boolean.TRUE);
            break;

        case MSG_SETTINGS:
            UiHelper.openSettings(getActivity(), false);
            getActivity().overridePendingTransition(R.anim.fade_in_forward, R.anim.empty);
            closeDrawer();
            TrackingHelper.getInstance().track(36, PageType.SETTINGS.ordinal(), Boolean.TRUE);
            break;

        case MSG_UPDATE_ITEMS:
            // Runs on the Handler's thread, the one that created it in onViewCreated, whichever
            // thread delivered the license callback.
            updateMenuItems();
            break;

        case MSG_SHOW_LEARN_MORE_ITEM:
            int position = message.arg1;
            // arg1 indexes the adapter. Its items are cast to String and treated as URLs whose
            // placeholders are filled in before opening.
            String url = (String) learnMoreAdapter.getItem(position);
            FragmentActivity activity = getActivity();
            UiHelper.openUrl(activity, UiHelper.replaceUrlPlaceholders(activity, url));
            TrackingHelper.getInstance().track(37, position);
            break;

        default:
            // Returning false tells Handler the message was not consumed.
            handled = false;
        }
        return handled;
    }

    @Override
    public final void onStatusChanged(final ServiceState serviceState, final LicenceInfo status) {
        // Posts to the Handler instead of updating directly, so the view work happens on the
        // Handler's thread.
        handler.sendEmptyMessage(MSG_UPDATE_ITEMS);
    }

}
