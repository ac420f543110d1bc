/*
 * Cancels a pending HTTP auth request, closes its tab, and clears the authDialogs reference held
 * on SslErrorDialog.
 */
package app.core

import android.webkit.HttpAuthHandler

internal class AuthCancelCallback(
    private val outer: SslErrorDialog,
    private val handler: HttpAuthHandler,
    private val tab: Tab
) : HttpAuthDialogs.CancelListener {

    override fun onCancelled() {
        handler.cancel()
        val controller = outer.controller
        controller.tabManager.closeTab(tab)
        outer.authDialogs = null
    }
}
