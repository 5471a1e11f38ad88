/*
 * Builds the alert dialogs shown for a page load error, for a page's certificate and for a WebView
 * SSL error, and chains them so that closing one can reopen another. State fields remember which
 * tab, WebView, handler and error the open dialog refers to, and each dialog's buttons clear that
 * state before moving on. The SSL error dialog's OK and cancel hand the decision back to the
 * view's client through onReceivedSslError. Its details button opens the page error dialog in
 * main-frame mode, and every exit from that dialog leads back to the SSL error dialog. Certificate
 * views show names, validity dates, the serial number and digests taken from the SslCertificate.
 */
package app.scan

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.net.http.SslCertificate
import android.net.http.SslError
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import java.security.cert.X509Certificate

/**
 * One context and controller serve every dialog; the dialog and state fields are reset by the
 * dialogs' own button and cancel handlers rather than from outside.
 */
@SuppressLint("InflateParams")
class SslErrorDialogs(private val context: Context, private val controller: Controller) {
    /**
     * Tab whose page error dialog is open; set in showPageError and cleared by each of that
     * dialog's exits.
     */
    private var pendingPage: Tab? = null
    /**
     * Tab whose certificate dialog is open; cleared when that dialog is closed by OK or cancel.
     */
    private var certPage: Tab? = null
    private var certDialog: AlertDialog? = null
    private var sslDialog: AlertDialog? = null

    /**
     * Records the last showPageError mode; the dialog lambdas read the method parameter, which
     * shadows this field.
     */
    private var isMainFrame = false
    private var errorUrl: String? = null
    /**
     * Filled by showSslError and kept while the details button shows the page error dialog,
     * because that dialog's main-frame exits pass these values, non-null-asserted, back into
     * showSslError.
     */
    private var errorView: WebView? = null
    private var errorHandler: SslErrorHandler? = null
    private var sslError: SslError? = null

    private var errorDialog: AlertDialog? = null
    private var httpAuthDialog: HttpAuthenticationDialog? = null

    /**
     * Shows the URL and description of a load error for a tab. In main-frame mode the URL is the
     * errorUrl argument; otherwise it is the tab's stored error URL. A null page shows nothing,
     * which happens when showSslError finds no tab owning the WebView.
     */
    internal fun showPageError(page: Tab?, isMainFrame: Boolean, errorUrl: String?) {
        if (page == null) return

        val view = LayoutInflater.from(context).inflate(R.layout.error_dialog, null)

        // The popup view decides below whether a non-main-frame error can offer a certificate.
        val webView = page.popupView
        var url = if (isMainFrame) errorUrl else page.getErrorUrl()
        val description = page.getErrorDescription()
        // A null URL or description is shown as empty text.
        if (url == null) url = ""
        val desc = description ?: ""
        (view.findViewById<View>(R.id.error_dialog_url) as TextView).text = url
        (view.findViewById<View>(R.id.error_dialog_description) as TextView).text = desc

        pendingPage = page
        this.isMainFrame = isMainFrame
        this.errorUrl = errorUrl

        // OK and cancel both clear errorDialog and pendingPage first. In main-frame mode they then
        // return to the SSL error dialog built from the saved errorView, errorHandler and
        // sslError.
        val dialog = AlertDialog.Builder(context)
                .setTitle(R.string.error_dialog_title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(view)
                .setPositiveButton(R.string.bookmarks_ok) { dialog, which ->
                    errorDialog = null
                    pendingPage = null
                    if (isMainFrame) {
                        showSslError(errorView!!, errorHandler!!, sslError!!)
                    }
                }
                .setOnCancelListener {
                    errorDialog = null
                    pendingPage = null
                    if (isMainFrame) {
                        showSslError(errorView!!, errorHandler!!, sslError!!)
                    }
                }
        // The certificate button is only offered when there is a certificate to show
        if (isMainFrame || webView != null && webView.certificate != null) {
            // In main-frame mode this button also goes back to the SSL error dialog. Otherwise it
            // opens the tab's certificate dialog, which reopens this dialog when closed.
            dialog.setNeutralButton(R.string.page_info_certificate) { dialog, which ->
                errorDialog = null
                pendingPage = null
                if (isMainFrame) {
                    showSslError(errorView!!, errorHandler!!, sslError!!)
                } else {
                    showCertificate(page)
                }
            }
        }
        // show() both displays the dialog and returns it, so the field holds the visible instance.
        errorDialog = dialog.show()
    }

    /**
     * Shows the certificate of the tab's popup view together with the tab's stored SslError, and
     * does nothing when that view has no certificate. Closing it by OK or cancel reopens the page
     * error dialog in non-main-frame mode. The two dialogs therefore alternate until the page
     * error dialog is closed with OK or cancel.
     */
    internal fun showCertificate(page: Tab) {
        val certificate = page.popupView.certificate ?: return
        certPage = page
        sslDialog = buildErrorDialog(certificate, page.getSslError())
                .setPositiveButton(R.string.bookmarks_ok) { dialog, which ->
                    sslDialog = null
                    certPage = null
                    showPageError(page, false, null)
                }
                .setOnCancelListener {
                    sslDialog = null
                    certPage = null
                    showPageError(page, false, null)
                }
                .show()
    }

    /**
     * Shows the certificate and the list of problems for an SSL error reported by view, and saves
     * view, handler and error for the main-frame page error dialog. It returns without a dialog
     * when the error carries no certificate. OK and cancel both clear the saved state and pass the
     * same arguments to the view's client, which requires view to be a BrowserWebView.
     */
    internal fun showSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        val certificate = error.certificate ?: return
        errorHandler = handler
        errorView = view
        sslError = error
        certDialog = this.buildErrorDialog(certificate, sslError)
                .setPositiveButton(R.string.bookmarks_ok) { dialog, which ->
                    certDialog = null
                    errorView = null
                    errorHandler = null
                    sslError = null
                    (view as BrowserWebView).client.onReceivedSslError(view, handler, error)
                }
                .setNeutralButton(R.string.ssl_warning_details) { dialog, which ->
                    certDialog = null
                    // Finds the tab whose main or popup view is this exact WebView by identity. If
                    // none matches, page stays null and showPageError shows nothing. The saved
                    // view, handler and error are deliberately kept for the return trip.
                    var page: Tab? = null
                    for (p in controller.tabControl.tabs) {
                        if (p.view === view || p.popupView === view) {
                            page = p
                            break
                        }
                    }
                    showPageError(page, true, error.url)
                }
                .setOnCancelListener {
                    certDialog = null
                    errorView = null
                    errorHandler = null
                    sslError = null
                    (view as BrowserWebView).client.onReceivedSslError(view, handler, error)
                }
                .show()
    }

    /**
     * Puts the certificate view into a builder whose icon depends on whether an error is given;
     * callers add the buttons and show it. With no error it inflates a generic security header.
     * Otherwise it adds one line per SslError flag that is set, checked in a fixed order, plus a
     * single unknown-error line if none matched. Example: an error with SSL_UNTRUSTED and
     * SSL_EXPIRED set gives two lines, untrusted then expired.
     */
    private fun buildErrorDialog(certificate: SslCertificate, error: SslError?): AlertDialog.Builder {
        val view = buildCertificateView(certificate)
        val errorLayout = view.findViewById<View>(R.id.ssl_details_errors_layout) as LinearLayout
        val icon: Int
        val inflater = LayoutInflater.from(context)
        if (error == null) {
            icon = R.drawable.ic_certificate
            // Inflating with errorLayout as root attaches the header and returns that root, which
            // is why the cast to LinearLayout holds.
            val err = inflater.inflate(R.layout.ssl_warning_header, errorLayout) as LinearLayout
            (err.findViewById<View>(R.id.error_header_text) as TextView).setText(R.string.ssl_error_securityerror)
        } else {
            if (error.hasError(SslError.SSL_UNTRUSTED)) {
                // attachToRoot is false, so the item takes the parent's layout params but is added
                // explicitly, keeping childCount exact for the fallback check below.
                val err = inflater.inflate(R.layout.ssl_details_error_item,
                        errorLayout, false) as TextView
                err.setText(R.string.ssl_error_untrusted)
                errorLayout.addView(err)
            }
            if (error.hasError(SslError.SSL_IDMISMATCH)) {
                val err = inflater.inflate(R.layout.ssl_details_error_item,
                        errorLayout, false) as TextView
                err.setText(R.string.ssl_error_idmismatch)
                errorLayout.addView(err)
            }
            if (error.hasError(SslError.SSL_EXPIRED)) {
                val err = inflater.inflate(R.layout.ssl_details_error_item,
                        errorLayout, false) as TextView
                err.setText(R.string.ssl_error_certexpired)
                errorLayout.addView(err)
            }
            if (error.hasError(SslError.SSL_NOTYETVALID)) {
                val err = inflater.inflate(R.layout.ssl_details_error_item,
                        errorLayout, false) as TextView
                err.setText(R.string.ssl_error_certnotyetvalid)
                errorLayout.addView(err)
            }
            if (error.hasError(SslError.SSL_DATE_INVALID)) {
                val err = inflater.inflate(R.layout.ssl_details_error_item,
                        errorLayout, false) as TextView
                err.setText(R.string.ssl_error_datainvalid)
                errorLayout.addView(err)
            }
            if (error.hasError(SslError.SSL_INVALID)) {
                val err = inflater.inflate(R.layout.ssl_details_error_item,
                        errorLayout, false) as TextView
                err.setText(R.string.ssl_error_invalid)
                errorLayout.addView(err)
            }
            // No checked flag was set, so one generic line still explains the error.
            if (errorLayout.childCount == 0) {
                val err = inflater.inflate(R.layout.ssl_details_error_item,
                        errorLayout, false) as TextView
                err.setText(R.string.ssl_error_unknownerror)
                errorLayout.addView(err)
            }
            icon = R.drawable.ic_certificate_error
        }

        return AlertDialog.Builder(context).setIcon(icon).setView(view)
    }

    /**
     * Fills the certificate layout with subject and issuer names (common name, organisation, unit)
     * when present, and with the validity dates in the user's date format.
     */
    private fun buildCertificateView(certificate: SslCertificate): View {
        val view = LayoutInflater.from(context).inflate(R.layout.ssl_certificate, null)
        val issuedTo = certificate.issuedTo
        if (issuedTo != null) {
            (view.findViewById<View>(R.id.to_common) as TextView).text = issuedTo.cName
            (view.findViewById<View>(R.id.to_org) as TextView).text = issuedTo.oName
            (view.findViewById<View>(R.id.to_org_unit) as TextView).text = issuedTo.uName
        }
        val issuedBy = certificate.issuedBy
        if (issuedBy != null) {
            (view.findViewById<View>(R.id.by_common) as TextView).text = issuedBy.cName
            (view.findViewById<View>(R.id.by_org) as TextView).text = issuedBy.oName
            (view.findViewById<View>(R.id.by_org_unit) as TextView).text = issuedBy.uName
        }
        (view.findViewById<View>(R.id.issued_on) as TextView).text = DateFormat.getDateFormat(context).format(certificate.validNotBeforeDate)
        (view.findViewById<View>(R.id.expires_on) as TextView).text = DateFormat.getDateFormat(context).format(certificate.validNotAfterDate)

        // Serial number and fingerprints come from hidden members of SslCertificate
        try {
            // The rows are made visible first and hidden again in the catch block, so any
            // reflection, cast or digest failure leaves them out instead of showing blank values.
            view.findViewById<View>(R.id.serial_number)!!.visibility = View.VISIBLE
            view.findViewById<View>(R.id.sha_1)!!.visibility = View.VISIBLE
            view.findViewById<View>(R.id.sha_256)!!.visibility = View.VISIBLE
            // Reads the private X509Certificate field so the serial number and digests can be
            // computed from the full certificate.
            val field = certificate.javaClass.getDeclaredField("mX509Certificate")
            field.isAccessible = true
            val x509Certificate = field.get(certificate) as X509Certificate
            // getSerialNumber takes the X509Certificate as a parameter, so it is invoked on the
            // SslCertificate with the extracted certificate as its argument.
            val serialNumber = certificate.javaClass.getDeclaredMethod("getSerialNumber", X509Certificate::class.java)
            serialNumber.isAccessible = true
            (view.findViewById<View>(R.id.serial_number) as TextView).text = serialNumber.invoke(certificate, x509Certificate) as String
            (view.findViewById<View>(R.id.sha_256) as TextView).text = PlatformUtils.getCertificateDigest(certificate, x509Certificate, "SHA256")
            (view.findViewById<View>(R.id.sha_1) as TextView).text = PlatformUtils.getCertificateDigest(certificate, x509Certificate, "SHA1")
        } catch (e: Exception) {
            view.findViewById<View>(R.id.serial_number)!!.visibility = View.GONE
            view.findViewById<View>(R.id.sha_1)!!.visibility = View.GONE
            view.findViewById<View>(R.id.sha_256)!!.visibility = View.GONE
        }

        return view
    }

    /**
     * OK handler for an HTTP auth dialog. It stores the credentials for the host and realm on the
     * controller's current WebView, if there is one, lets the request proceed and drops the dialog
     * reference.
     */
    private class HttpAuthProceedListener(private val dialogs: SslErrorDialogs, private val handler: HttpAuthHandler) : HttpAuthenticationDialog.OkListener {
        override fun onOk(host: String, realm: String, username: String, password: String) {
            val view = dialogs.controller.getCurrentWebView()
            view?.setHttpAuthUsernamePassword(host, realm, username, password)
            handler.proceed(username, password)
            dialogs.httpAuthDialog = null
        }
    }

    /**
     * Cancel handler for an HTTP auth dialog. It cancels the request, tells the UI that the tab's
     * authentication was cancelled and drops the dialog reference.
     */
    private class HttpAuthCancelListener(private val dialogs: SslErrorDialogs, private val handler: HttpAuthHandler, private val page: Tab) : HttpAuthenticationDialog.CancelListener {
        override fun onCancel() {
            handler.cancel()
            dialogs.controller.ui.onHttpAuthCancelled(page)
            dialogs.httpAuthDialog = null
        }
    }

}
