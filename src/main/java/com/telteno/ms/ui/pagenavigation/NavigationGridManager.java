/*
 * Builds the tiled grid of feature pages and handles taps on it. The constructor fills gridItems
 * in a fixed display order, renders them with rebuildGrid and registers itself with the
 * PageNavigator's listeners. rebuildGrid turns each entry that isPageAvailable allows into a
 * GridItemView, dimmed when the page is shown but not enabled. It tags each tile twice: with the
 * page ordinal, which onClick reads to route the tap, and with a string built from the page name,
 * which onWarningLevelChanged uses to find the tile and toggle its exclamation badge.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.BankingProtectionActivity;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;

import java.util.ArrayList;

import app.core.AppEnvironment;
import app.core.RemoteCommandHandler;

public class NavigationGridManager implements View.OnClickListener, PageNavigator.OnPageChangedListener
{
    private final Context context;
    private final PageNavigator navigator;
    private final ArrayList<GridItem> gridItems;

    /**
     * May be null; rebuildGrid and onWarningLevelChanged then do nothing.
     */
    public final ViewGroup gridContainer;

    public NavigationGridManager(Context context, PageNavigator navigator, ViewGroup grid)
    {
        this.context = context;
        this.navigator = navigator;
        gridContainer = grid;

        gridItems = new ArrayList<GridItem>();

        // List order is the order the tiles appear in. Some labels carry a line break so they fit
        // a tile on two lines.
        gridItems.add(new GridItem(IPageNavigator.PageType.SAFE_HOME,           R.drawable.fs_ic_home            ,wrapLabel("Device Security Software")));
        gridItems.add(new GridItem(IPageNavigator.PageType.ANTI_VIRUS,          R.drawable.fs_ic_antivirus       ,"Anti-\nvirus"));
        gridItems.add(new GridItem(IPageNavigator.PageType.FINDER,              R.drawable.fs_ic_finder          ,"Finder"));
        gridItems.add(new GridItem(IPageNavigator.PageType.APPLICATION_PRIVACY, R.drawable.fs_ic_privacycontrol  ,"Application\nPrivacy"));

        // Parental Control is shown as Family Rules when a service address is configured
        AppEnvironment.getInstance();
        final boolean isYounited = !"https://%1$s.service.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty();
        if (isYounited)
        {
            // Both branches use the same page type, so navigation and tracking are unchanged; only
            // the icon and label differ.
            gridItems.add(new GridItem(IPageNavigator.PageType.PARENTAL_CONTROL, R.drawable.fs_ic_family_rules,"Family Rules"));
        }
        else
        {
            gridItems.add(new GridItem(IPageNavigator.PageType.PARENTAL_CONTROL, R.drawable.fs_ic_childsafety   ,"Parental\nControl"));
        }

        gridItems.add(new GridItem(IPageNavigator.PageType.SAFE_BROWSER,        R.drawable.fs_ic_safebrowsing    ,"Safe\nBrowsing"));
        gridItems.add(new GridItem(IPageNavigator.PageType.BANKING_PROTECTION,  R.drawable.fs_ic_bankingprotection,"Banking\nProtection"));
        gridItems.add(new GridItem(IPageNavigator.PageType.YOUNITED,            R.drawable.fs_ic_younited,        wrapLabel("Younited")));

        gridItems.add(new GridItem(IPageNavigator.PageType.STATISTICS,          R.drawable.fs_ic_statistic2      ,"Statistics"));
        gridItems.add(new GridItem(IPageNavigator.PageType.SUBSCRIBE,           R.drawable.fs_ic_subscription    ,"Subscription"));
        gridItems.add(new GridItem(IPageNavigator.PageType.UNINSTALL,           R.drawable.fs_ic_uninstall       ,"Uninstall"));

        gridItems.add(new GridItem(IPageNavigator.PageType.CROSS_PROMO,         R.drawable.fs_ic_crosspromo      ,"Acme apps"));

        rebuildGrid();

        navigator.listeners.put(getClass().getName(), this);
    }

    /**
     * Labels of up to 15 characters are returned as they are. Longer ones get the space nearest
     * the middle replaced by a line break, and a long label without spaces is returned unchanged.
     * For "Device Security Software" (24 characters, middle 12) the nearest space before the
     * middle is at 6, distance 6, and the one after it is at 15, distance 3, so the break goes at
     * 15: "Device Security\nSoftware".
     */
    private static String wrapLabel(final String label)
    {
        final int labelLen = label.length();
        final int maxLabelLen = 15; // 2 lines will be needed
        if (labelLen <= maxLabelLen)
        {
            return label;
        }

        final int spaceFirstHalf = label.substring(0, labelLen/2).lastIndexOf(' ');
        final int spaceSecondHalf = label.substring(labelLen/2, labelLen).indexOf(' ') < 0 ? -1 : label.substring(labelLen/2, labelLen).indexOf(' ')+ labelLen/2;

        if (spaceFirstHalf < 0 && spaceSecondHalf < 0)
        {
            return label;
        }

        int nearestSpace = -1;
        // Picks the first-half space when the second half has none or is not strictly closer, so
        // on a tie the earlier space wins. When only the second half has a space, its distance is
        // always below middle+1, so it is chosen.
        if (spaceSecondHalf - labelLen/2 < 0 || spaceSecondHalf - labelLen/2 >= labelLen/2-spaceFirstHalf)
        {
            nearestSpace = spaceFirstHalf;
        }
        else
        {
            nearestSpace = spaceSecondHalf;
        }

        return(new StringBuilder()).append(label.substring(0, nearestSpace))
                                     .append("\n")
                                     .append(label.substring(nearestSpace+1, labelLen)).toString();
    }

    public final void rebuildGrid()
    {
        if (gridContainer == null)
        {
            return;
        }
        gridContainer.removeAllViews();
        for (GridItem item : gridItems)
        {
            // isPageAvailable with true decides whether the tile exists at all, and with false
            // whether it is enabled; a shown but disabled page is dimmed yet still clickable.
            if (PageNavigator.isPageAvailable(context, item.pageType, true) == false)
            {
                continue;
            }

            final boolean pageEnabled = PageNavigator.isPageAvailable(context, item.pageType, false);

            GridItemView gridItem = new GridItemView(context);
            gridItem.setDimmed(!pageEnabled);
            gridItem.setItemImage(item.imageRes);
            gridItem.setText(item.label);
            gridItem.setOnClickListener(this);
            // The ordinal tag drives onClick and the string tag lets onWarningLevelChanged find
            // this tile, so both depend on the PageType enum.
            gridItem.setTag(R.id.fs_tag_page_type, item.pageType.ordinal());
            gridItem.setTag("GRID_ITEM_TAG_" + item.pageType.toString());
            final PageNavigator.PageWarningLevel warningLevel = navigator.getWarningLevel(item.pageType);
            gridItem.setExclamationVisibility(warningLevel != PageNavigator.PageWarningLevel.NONE ? View.VISIBLE : View.GONE);
            gridContainer.addView(gridItem);
        }
    }

    @Override
    public void onClick(View v)
    {
        int ordinal = 0;
        Object tag = v.getTag(R.id.fs_tag_page_type);
        // Views without the page-type tag are ignored and nothing is tracked.
        if (tag != null)
        {
            ordinal = (int)tag;

            // Turning the ordinal back into a PageType relies on the same constant order as when
            // rebuildGrid set the tag.
            final IPageNavigator.PageType pageType = IPageNavigator.PageType.values()[ordinal];
            boolean eventSuccess = false;
            final boolean pageEnabled = PageNavigator.isPageAvailable(context, pageType, false);
            // Branch order matters. SAFE_HOME and UNINSTALL act even when the page is disabled,
            // and BANKING_PROTECTION opens its own activity only when enabled, otherwise falling
            // through to the home-intent branch. Every other enabled page goes through navigateTo.
            if (pageType == PageType.SAFE_HOME)
            {
                UiHelper.refreshFeatureView(navigator.currentFragment);
                eventSuccess = true;
            }
            else if (pageType == PageType.BANKING_PROTECTION && pageEnabled)
            {
                final Intent intent = new Intent(context, BankingProtectionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                // The transition override comes right after startActivity, which is when Android
                // applies it to the new activity.
                navigator.currentFragment.getActivity().overridePendingTransition(R.anim.activity_slide_in_horizontally, R.anim.activity_slide_out_horizontally);

                eventSuccess = true;
            }
            else if (pageType == PageType.UNINSTALL)
            {
                UiHelper.openSettings(context, true);
                eventSuccess = true;
            }
            else if (pageEnabled == true)
            {
                navigator.navigateTo(pageType);
                eventSuccess = true;
            }
            else
            {
                // Page not available: open the home screen instead.
                final Intent intent = RemoteCommandHandler.createHomeIntent(context);
                context.startActivity(intent);
            }
            // eventSuccess is false only in the home-intent fallback, so each tagged tap is
            // tracked with its page ordinal and whether a page action ran.
            TrackingHelper.getInstance().track(35, ordinal, eventSuccess);

        }
    }

    @Override
    public final void onPageChanged(IPageNavigator.PageType pageType)
    {

    }

    @Override
    public final void onWarningLevelChanged(IPageNavigator.PageType pageType, PageNavigator.PageWarningLevel warningLevel)
    {
        final String gridItemTag = "GRID_ITEM_TAG_" + pageType.toString();
        // Tiles skipped by rebuildGrid are not found, so warning changes for hidden pages are
        // ignored; the next rebuildGrid reads the current level from the navigator instead.
        final GridItemView gridItem = gridContainer == null ? null : (GridItemView) gridContainer.findViewWithTag(gridItemTag);
        if (gridItem != null)
        {
            gridItem.setExclamationVisibility(warningLevel != PageNavigator.PageWarningLevel.NONE ? View.VISIBLE : View.GONE);
        }
    }

    final class GridItem
    {
        public PageType pageType;
        public int imageRes;
        public String label;

        public GridItem(PageType page, int imageRes, String label)
        {
            this.pageType = page;
            this.imageRes = imageRes;
            this.label = label;
        }
    }
}
