/*
 * Lists the pages the navigation can show. NavigationGridManager stores and tracks pages by
 * ordinal, so inserting, removing or reordering constants, deprecated ones included, shifts those
 * numbers.
 */
package com.telteno.ms.ui.pagenavigation;

public interface IPageNavigator
{
    enum PageType
    {
        HOME,

        SAFE_HOME,
        ANTI_VIRUS,
        @Deprecated __ANTI_THEFT_DEPRECATED__,
        FINDER,
        APPLICATION_PRIVACY,
        PARENTAL_CONTROL,
        SAFE_BROWSER,
        @Deprecated CALL_BLOCKER_DEPRECATED,

        SUBSCRIBE,
        STATISTICS,
        UNINSTALL,
        @Deprecated MORE,
        ABOUT,
        YOUNITED,

        SETTINGS,

        CROSS_PROMO,
        BANKING_PROTECTION,
    }
}
