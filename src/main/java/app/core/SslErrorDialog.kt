/*
 * Shows three linked dialogs about SSL: a page-info dialog for a tab, a certificate dialog for a
 * tab's certificate, and an error dialog for an SSL error raised while loading. The error dialog
 * keeps its WebView, handler and error in fields. If the user goes from it to page info and back,
 * the page-info dialog can reopen the error dialog from those fields. Closing the error dialog
 * with OK or cancel clears the fields and hands the same error to the listener of the WebView,
 * cast to WebClientWrapper. The certificate dialog always returns to the page-info dialog of its
 * tab, and both certificate-based dialogs share one builder that lists the certificate details and
 * one row per error flag.
 */
package app.core

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.http.SslCertificate
import android.net.http.SslError
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.telteno.ms.R
import java.security.cert.X509Certificate

class SslErrorDialog(private val context: Context, internal val controller: BrowserController) {
    /**
     * The page-info dialog while it is shown; OK, cancel and the certificate button each reset it
     * to null.
     */
    private var dialog: AlertDialog? = null
    /**
     * Together with sslError and errorHandler, set by showSslErrorDialog and read back when a
     * page-info dialog opened from the error dialog returns to it; cleared only when the error
     * dialog is closed with OK or cancel.
     */
    private var webView: WebView? = null
    private var sslError: SslError? = null
    private var url: String? = null
    /**
     * Written by showTabSslDialog with the arguments of its latest call.
     */
    private var fromCallback: Boolean = false
    /**
     * The SSL error dialog while it is shown.
     */
    private var sslDialog: AlertDialog? = null
    private var certDialog: AlertDialog? = null
    /**
     * Tab whose certificate dialog is showing; reset when that dialog closes.
     */
    private var pendingTab: Tab? = null
    private var errorHandler: SslErrorHandler? = null
    /**
     * Tab whose page-info dialog is showing; reset by each of that dialog's buttons and cancel.
     */
    private var currentTab: Tab? = null
    /**
     * Internal so the auth callbacks can clear it once the user has answered or cancelled.
     */
    internal var authDialogs: HttpAuthDialogs? = null

    /**
     * Does nothing for a null tab, which happens when the error dialog's page-info button finds no
     * tab owning the WebView. When fromCallback is true the dialog was reached from the error
     * dialog: the title is the error's URL rather than the tab title, and OK, cancel and the
     * certificate button all reopen the error dialog instead of moving on. A null title or URL is
     * shown as empty text.
     */
    fun showTabSslDialog(tab: Tab?, fromCallback: Boolean, url: String?) {
        if (tab != null) {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.dialog_ssl_tab_info, null)!!
            val webView = tab.webView
            val title = if (fromCallback) url else tab.title
            val tabUrl = tab.url
            val safeTitle = title ?: ""
            val safeUrl = tabUrl ?: ""
            val titleView = view.findViewById<TextView>(R.id.tab_ssl_title)!!
            titleView.text = safeTitle
            val urlView = view.findViewById<TextView>(R.id.tab_ssl_url)!!
            urlView.text = safeUrl
            currentTab = tab
            this.fromCallback = fromCallback
            this.url = url
            val builder = AlertDialog.Builder(context).setTitle(R.string.page_info)
                .setIcon(android.R.drawable.ic_dialog_info).setView(view)
                .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        this@SslErrorDialog.dialog = null
                        currentTab = null
                        // Reopening works because the error dialog's page-info button leaves
                        // webView, errorHandler and sslError set; only its OK and cancel clear
                        // them.
                        if (fromCallback) {
                            showSslErrorDialog(this@SslErrorDialog.webView!!, this@SslErrorDialog.errorHandler!!, this@SslErrorDialog.sslError!!)
                        }
                    }
                })
                .setOnCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(dialog: DialogInterface) {
                        this@SslErrorDialog.dialog = null
                        currentTab = null
                        if (fromCallback) {
                            showSslErrorDialog(this@SslErrorDialog.webView!!, this@SslErrorDialog.errorHandler!!, this@SslErrorDialog.sslError!!)
                        }
                    }
                })
            // && binds tighter than ||, so in callback mode the button is always added, since it
            // just returns to the error dialog, which shows the error's own certificate. Otherwise
            // it appears only when the tab's WebView has a certificate, the same condition
            // showCertificateDialog checks.
            if (fromCallback || webView != null && webView.certificate != null) {
                builder.setNeutralButton(R.string.view_certificate, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        this@SslErrorDialog.dialog = null
                        currentTab = null
                        if (fromCallback) {
                            showSslErrorDialog(this@SslErrorDialog.webView!!, this@SslErrorDialog.errorHandler!!, this@SslErrorDialog.sslError!!)
                        } else {
                            showCertificateDialog(tab)
                        }
                    }
                })
            }
            // show() creates and displays the dialog in one step; the returned dialog is kept so
            // its state can be tracked.
            dialog = builder.show()
        }
    }

    /**
     * Shows nothing when the tab's WebView has no certificate. The tab's sslError picks the alert
     * icon and error rows; a null sslError gives the lock icon and the valid-certificate row. OK
     * and cancel both reopen the tab's page-info dialog in non-callback mode, so the user can move
     * between page info and certificate repeatedly.
     */
    fun showCertificateDialog(tab: Tab) {
        val webView = tab.webView
        val certificate = webView.certificate
        if (certificate != null) {
            pendingTab = tab
            certDialog = createErrorBuilder(certificate, tab.sslError)
                .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        this@SslErrorDialog.certDialog = null
                        pendingTab = null
                        showTabSslDialog(tab, false, null)
                    }
                })
                .setOnCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(dialog: DialogInterface) {
                        this@SslErrorDialog.certDialog = null
                        pendingTab = null
                        showTabSslDialog(tab, false, null)
                    }
                })
                .show()
        }
    }

    /**
     * Shows nothing if the error carries no certificate; the handler is then not passed on from
     * here. Otherwise the WebView, handler and error are stored before showing, so a detour
     * through page info can come back to this dialog.
     */
    fun showSslErrorDialog(webView: WebView, errorHandler: SslErrorHandler, error: SslError) {
        val certificate = error.certificate
        if (certificate != null) {
            this.errorHandler = errorHandler
            this.webView = webView
            this.sslError = error
            sslDialog = createErrorBuilder(certificate, error)
                .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                    // OK and cancel behave the same: they clear the stored state and pass the
                    // original webView, handler and error to the listener. The cast throws
                    // ClassCastException unless the WebView is a WebClientWrapper.
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        this@SslErrorDialog.sslDialog = null
                        this@SslErrorDialog.webView = null
                        this@SslErrorDialog.errorHandler = null
                        this@SslErrorDialog.sslError = null
                        (webView as WebClientWrapper).listener.onReceivedSslError(webView, errorHandler, error)
                    }
                })
                .setNeutralButton(R.string.view_page_info, object : DialogInterface.OnClickListener {
                    // Leaves the stored state in place for the return trip. Takes the first tab
                    // whose contentView or webView is this WebView; if none matches, matchTab
                    // stays null and showTabSslDialog shows nothing.
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        sslDialog = null
                        var matchTab: Tab? = null
                        for (tab in controller.tabManager.tabs) {
                            if (tab.contentView !== webView && tab.webView !== webView) continue
                            matchTab = tab
                            break
                        }
                        showTabSslDialog(matchTab, true, error.url)
                    }
                })
                .setOnCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(dialog: DialogInterface) {
                        this@SslErrorDialog.sslDialog = null
                        this@SslErrorDialog.webView = null
                        this@SslErrorDialog.errorHandler = null
                        this@SslErrorDialog.sslError = null
                        (webView as WebClientWrapper).listener.onReceivedSslError(webView, errorHandler, error)
                    }
                })
                .show()
        }
    }

    /**
     * Returns a builder with only the icon and certificate view set; callers add their own buttons
     * and listeners. Rows are appended in a fixed flag order, so an error with SSL_UNTRUSTED and
     * SSL_EXPIRED shows two rows, untrusted first, then expired.
     */
    private fun createErrorBuilder(certificate: SslCertificate, error: SslError?): AlertDialog.Builder {
        val view = inflateCertificateView(certificate)
        val container = view.findViewById<LinearLayout>(R.id.ssl_error_container)!!
        val inflater = LayoutInflater.from(context)
        var iconRes: Int
        if (error == null) {
            // With a root and no attachToRoot argument, inflate attaches the layout to container
            // and returns container itself, so the cast and the findViewById lookup both run on
            // the container.
            val row = inflater.inflate(R.layout.ssl_success, container) as LinearLayout
            val messageView = row.findViewById<TextView>(R.id.ssl_error_message)!!
            messageView.text = "This certificate is valid."
            iconRes = R.drawable.ic_lock_idle_lock
        } else {
            iconRes = R.drawable.ic_lock_idle_alert
            if (error.hasError(SslError.SSL_UNTRUSTED)) {
                // attachToRoot=false returns the row alone, and addView then appends it after the
                // rows already added.
                val row = inflater.inflate(R.layout.ssl_error_row, container, false) as TextView
                row.text = "This certificate isn't from a trusted authority."
                container.addView(row)
            }
            if (error.hasError(SslError.SSL_IDMISMATCH)) {
                val row = inflater.inflate(R.layout.ssl_error_row, container, false) as TextView
                row.text = "The name of the site doesn't match the name on the certificate."
                container.addView(row)
            }
            if (error.hasError(SslError.SSL_EXPIRED)) {
                val row = inflater.inflate(R.layout.ssl_error_row, container, false) as TextView
                row.text = "This certificate has expired."
                container.addView(row)
            }
            if (error.hasError(SslError.SSL_NOTYETVALID)) {
                val row = inflater.inflate(R.layout.ssl_error_row, container, false) as TextView
                row.text = "This certificate isn't valid yet."
                container.addView(row)
            }
            if (error.hasError(SslError.SSL_DATE_INVALID)) {
                val row = inflater.inflate(R.layout.ssl_error_row, container, false) as TextView
                row.text = "This certificate has an invalid date."
                container.addView(row)
            }
            if (error.hasError(SslError.SSL_INVALID)) {
                val row = inflater.inflate(R.layout.ssl_error_row, container, false) as TextView
                row.text = "This certificate is invalid."
                container.addView(row)
            }
            // Fallback when none of the checked flags added a row, so a non-null error never
            // leaves the list empty.
            if (container.childCount == 0) {
                val row = inflater.inflate(R.layout.ssl_error_row, container, false) as TextView
                row.text = "Unknown certificate error."
                container.addView(row)
            }
        }
        return AlertDialog.Builder(context).setIcon(iconRes).setView(view)
    }

    /**
     * Fills the issued-to and issued-by names and the validity dates, then tries to add the serial
     * number and fingerprints through reflection. Any failure in that last step hides all three
     * extra views.
     */
    private fun inflateCertificateView(certificate: SslCertificate): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.ssl_certificate, null)!!
        val issuedTo = certificate.issuedTo
        // Either name may be null; its three text views then keep whatever the layout gives them.
        if (issuedTo != null) {
            val cnView = view.findViewById<TextView>(R.id.to_common)!!
            cnView.text = issuedTo.cName
            val oView = view.findViewById<TextView>(R.id.to_org)!!
            oView.text = issuedTo.oName
            val ouView = view.findViewById<TextView>(R.id.to_org_unit)!!
            ouView.text = issuedTo.uName
        }
        val issuedBy = certificate.issuedBy
        if (issuedBy != null) {
            val cnView = view.findViewById<TextView>(R.id.by_common)!!
            cnView.text = issuedBy.cName
            val oView = view.findViewById<TextView>(R.id.by_org)!!
            oView.text = issuedBy.oName
            val ouView = view.findViewById<TextView>(R.id.by_org_unit)!!
            ouView.text = issuedBy.uName
        }
        // getDateFormat follows the user's date-format setting, so both dates appear in the
        // device's short date style.
        val dateFormat = DateFormat.getDateFormat(context)
        val issueDate = dateFormat.format(certificate.validNotBeforeDate)
        val issuedView = view.findViewById<TextView>(R.id.issued_on)!!
        issuedView.text = issueDate
        val expiryDate = dateFormat.format(certificate.validNotAfterDate)
        val expiresView = view.findViewById<TextView>(R.id.expires_on)!!
        expiresView.text = expiryDate
        // The three views are made visible first and all hidden again in the catch. A failure at
        // any later step, such as a missing field, a failed invoke or a fingerprint error,
        // therefore leaves none of them visible.
        try {
            val serialView = view.findViewById<View>(R.id.serial)!!
            serialView.visibility = View.VISIBLE
            val fpView = view.findViewById<View>(R.id.fingerprint)!!
            fpView.visibility = View.VISIBLE
            val shaView = view.findViewById<View>(R.id.fingerprint_shas)!!
            shaView.visibility = View.VISIBLE
            // Reads SslCertificate's private mX509Certificate field and calls its private
            // getSerialNumber(X509Certificate). getDeclaredField and getDeclaredMethod throw if
            // these members are absent, and the catch below handles that.
            val field = certificate.javaClass.getDeclaredField("mX509Certificate")
            field.isAccessible = true
            val x509 = field.get(certificate) as X509Certificate
            val serialView2 = view.findViewById<TextView>(R.id.serial)!!
            val method = certificate.javaClass.getDeclaredMethod("getSerialNumber", X509Certificate::class.java)
            method.isAccessible = true
            val serial = method.invoke(certificate, x509) as String
            serialView2.text = serial
            val fpView2 = view.findViewById<TextView>(R.id.fingerprint)!!
            // Two fingerprints of the same certificate, one with SHA256 and one with SHA1, each
            // produced by CacheMigrator.computeFingerprint.
            fpView2.text = CacheMigrator.computeFingerprint(certificate, x509, "SHA256")
            val shaView2 = view.findViewById<TextView>(R.id.fingerprint_shas)!!
            shaView2.text = CacheMigrator.computeFingerprint(certificate, x509, "SHA1")
        } catch (e: Exception) {
            view.findViewById<View>(R.id.serial)!!.visibility = View.GONE
            view.findViewById<View>(R.id.fingerprint)!!.visibility = View.GONE
            view.findViewById<View>(R.id.fingerprint_shas)!!.visibility = View.GONE
        }
        return view
    }
}
