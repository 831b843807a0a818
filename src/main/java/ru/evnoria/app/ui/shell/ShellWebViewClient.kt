/*
 * A WebViewClient that keeps main-frame navigation inside AppOrigin and hands other main-frame
 * links to outside apps, but only for the listed schemes. It forwards page start, finish and
 * main-frame load errors to MainActivity. When the renderer process dies, it has the activity
 * replace the WebView.
 */
package ru.evnoria.app.ui.shell

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ru.evnoria.app.AppOrigin
import ru.evnoria.app.MainActivity

/**
 * Same-origin main-frame navigations load in the shell; others open outside.
 */
internal class ShellWebViewClient(
    private val activity: MainActivity,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Returning false lets the WebView load the URL itself, and subframe loads are never
        // intercepted.
        if (!request.isForMainFrame || AppOrigin.contains(request.url)) {
            return false
        }
        openExternally(request.url)
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) =
        activity.onPageStarted()

    override fun onPageFinished(view: WebView, url: String?) = activity.onPageFinished(view)

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failures of subresources and subframes are ignored.
        if (request.isForMainFrame) activity.onPageFailed()
    }

    // A renderer killed by the system must not take the activity with it.
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // The old WebView cannot be used after this, so the activity builds a new one.
        activity.replaceWebView()
        return true
    }

    private fun openExternally(url: Uri) {
        // Any other scheme is neither loaded nor opened. A missing handler is ignored silently.
        if (url.scheme in EXTERNAL_SCHEMES) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, url))
            } catch (_: ActivityNotFoundException) { }
        }
    }

    private companion object {
        val EXTERNAL_SCHEMES = setOf("http", "https", "mailto", "tel")
    }
}
