/*
 * Shows a web page in a custom dialog with a close button and a loading spinner, using the URL
 * that the shared channel supplies. showWebView starts a main-thread coroutine that gets the URL,
 * then showWebViewAlert inflates the layout, builds the dialog, wires up the WebView and starts
 * loading before it shows the dialog. Coroutine failures are only logged, and a page-load error
 * closes the dialog.
 */
package com.welvilia.installationwzservices

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar

import com.welvilia.installationservices.util.SiproLog

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WebViewHelper(private val activity: WizardActivity) {

    private fun setDataWebView(alertDialog: AlertDialog, rootView: View, url: String) {
        showTnCWebViewDialog(url, alertDialog, rootView)
    }

    /**
     * Sets up the inflated views: the spinner is visible from the start, JavaScript is on, and
     * pages scale to the screen width with pinch zoom but no on-screen zoom buttons.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun showTnCWebViewDialog(tnCURL: String, alertDialog: AlertDialog, rootView: View) {
        val imageViewClose: ImageView = rootView.findViewById(R.id.imageViewClose)
        val webView: WebView = rootView.findViewById(R.id.webView)
        val progressBarWebView: ProgressBar = rootView.findViewById(R.id.progressBarWebView)
        progressBarWebView.visibility = View.VISIBLE
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        webView.settings.displayZoomControls = false
        webView.settings.userAgentString = "AndroidWebView"
        webView.webViewClient = object : WebViewClient() {
            // Keep all navigation inside the dialog's WebView
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url?.let {
                    view?.loadUrl(it)
                }
                // Returning true means the WebView does not do the navigation itself, so a link is
                // followed only through the loadUrl above, and a null URL goes nowhere.
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // This runs on every page start, so followed links and redirects show the spinner
                // again.
                progressBarWebView.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBarWebView.visibility = View.GONE
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // Any error passed to this overload hides the spinner and cancels the whole dialog
                // instead of leaving an error page on screen.
                progressBarWebView.visibility = View.GONE
                alertDialog.cancel()
            }
        }
        imageViewClose.setOnClickListener {
            alertDialog.cancel()
        }
        webView.loadUrl(tnCURL)
    }

    fun showWebView() {
        // Running on Dispatchers.Main keeps the dialog work on the UI thread, and exceptions go to
        // errorHandler instead of crashing the app. If the channel is null, no dialog appears.
        CoroutineScope(Dispatchers.Main + errorHandler).launch {
            WizardServices.iChannelWizardCommunication?.let {
                showWebViewAlert(activity, it.getPreloadTNCUrl())
            }
        }
    }

    fun showWebViewAlert(activity: Activity, url: String) {
        val dialogBuilder = AlertDialog.Builder(activity, R.style.my_dialog)
        // The null parent means the layout is inflated without a container, so the dialog supplies
        // its layout parameters.
        val view = activity.layoutInflater.inflate(R.layout.layout_tnc, null)
        dialogBuilder.setView(view)
        val alertDialog = dialogBuilder.create()
        // The WebView is wired up and starts loading before show(), so the spinner is already
        // visible when the dialog appears.
        setDataWebView(alertDialog, view, url)
        alertDialog.show()
    }

    /**
     * This is created with the instance, so it exists before showWebView runs. It only logs the
     * message, so a failure leaves no dialog and gives the user no feedback.
     */
    private val errorHandler = CoroutineExceptionHandler { _, throwable ->
        SiproLog.d("WebViewHelper", "Error in WebViewHelper: ${throwable.message}")
    }
}
