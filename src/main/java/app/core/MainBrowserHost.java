/*
 * Adds to BrowserHost one call that asks the host to open its options menu.
 */
package app.core;

/**
 * The host of the Safe Browser that also has an options menu.
 */
public interface MainBrowserHost extends BrowserHost {
    void showOptionsMenu();
}
