/*
 * Stand-in for the WebView's message channel, which Robolectric's WebView lacks: it keeps, for
 * each WebView, the message listener with its object name and allowed origins, and the start
 * script with its origins, so that a Page can speak to the app as the real page would.
 * Switched on for every Robolectric run in robolectric.properties.
 */
package stubs

import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    class Listener(val objectName: String, val origins: Set<String>, val listener: WebViewCompat.WebMessageListener)
    class Script(val source: String, val origins: Set<String>)

    companion object {
        val listeners = WeakHashMap<WebView, Listener>()
        val scripts = WeakHashMap<WebView, Script>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) {
            listeners[webView] = Listener(jsObjectName, allowedOriginRules, listener)
        }

        @JvmStatic
        @Implementation
        fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>): ScriptHandler {
            scripts[webView] = Script(script, allowedOriginRules)
            return ScriptHandler { scripts.remove(webView) }
        }
    }
}
