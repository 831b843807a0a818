/*
 * Stand-in for the web page inside a WebView: it posts a string to the app's message listener as
 * a frame of the given origin would, and keeps what the app posts back through the reply proxy.
 * Needs ShadowWebViewCompat, which holds the listener.
 */
package stubs

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat

class Page(
    private val webView: WebView,
    private val origin: String = "https://web.talkhub.example",
    private val mainFrame: Boolean = true,
) {
    /** What the app posted to this page, oldest first. */
    val received = mutableListOf<String>()

    private val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {
            received += message
        }

        override fun postMessage(message: ByteArray) {
            received += String(message)
        }
    }

    fun send(message: String) {
        val channel = checkNotNull(ShadowWebViewCompat.listeners[webView]) { "no message listener on this WebView" }
        channel.listener.onPostMessage(webView, WebMessageCompat(message), Uri.parse(origin), mainFrame, proxy)
    }
}
