/*
 * The contract between the browser UI and the screen hosting it: the menu is prepared before it
 * opens, and the nested TopBar lets callers reset the address bar.
 */
package app.core;

/**
 * The screen that hosts the Safe Browser's tabs.
 */
public interface BrowserHost {
    /**
     * Called before the radial menu opens.
     */
    void prepareMenu();

    /**
     * Shows the current tab; one without a page gets the start page, and resetTopBar puts its
     * address into the address bar.
     */
    void showHome(boolean animate, boolean resetTopBar);

    TopBar getTopBar();

    interface TopBar {
        /**
         * Shows the address of the current tab again, dropping what was typed.
         */
        void reset();
    }
}
