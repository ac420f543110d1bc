/*
 * When the radial menu overlay finishes, refreshes the tab UI from the tab manager. The top bar is
 * reset, the toolbar's tab adapter is pointed at the current tab list and redrawn, and the tab
 * strip under the options button is moved to the current tab.
 */
package app.core;

import java.util.List;

final class TabListRefresher implements RadialMenuView.Overlay.Callback {
    private ToolbarController toolbar;

    TabListRefresher(final ToolbarController tc) {
        toolbar = tc;
    }

    @Override
    public final void onFinished() {
        final List<Tab> list = toolbar.tabManager.getTabs();
        toolbar.host.getTopBar().reset();
        final ToolbarController.TabAdapter tabAdapter = toolbar.tabAdapter;
        // The adapter takes the list returned by the tab manager as its own items rather than a
        // separate list.
        tabAdapter.items = list;
        // Needed after swapping the items so the adapter's views are rebuilt from the new list.
        tabAdapter.notifyDataSetChanged();
        final RadialItem overflowButton = toolbar.optionsButton;
        ((TabStripView) (overflowButton.visible ? overflowButton.subMenu : null)).selectPosition(toolbar.tabManager.getTabState().currentIndex);
    }
}
