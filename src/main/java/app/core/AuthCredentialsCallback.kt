/*
 * Saves entered credentials on the current WebView for that host and realm, continues the pending
 * request with them, then clears the authDialogs reference on SslErrorDialog.
 */
package app.core

import android.webkit.HttpAuthHandler

internal class AuthCredentialsCallback(
    private val outer: SslErrorDialog,
    private val handler: HttpAuthHandler
) : HttpAuthDialogs.CredentialsListener {

    override fun onCredentialsEntered(host: String, realm: String, username: String, password: String) {
        val webView = outer.controller.currentWebView()
        webView?.setHttpAuthUsernamePassword(host, realm, username, password)
        handler.proceed(username, password)
        outer.authDialogs = null
    }
}
