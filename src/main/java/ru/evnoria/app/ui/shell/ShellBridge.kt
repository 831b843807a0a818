/*
 * Connects the web page to native features through a web message listener and a document-start
 * script, both registered for one origin. Messages from the main frame of an app origin are parsed
 * as JSON and dispatched by `type` to the voice service, notifications and download forwarding,
 * and each save step is acknowledged back to the page. The reply proxy from the latest message is
 * kept as `page` and used to push leave, tap and join messages. Taps and joins wait in a pending
 * slot until the page says it wants them. `pageStarted` must run for each new document.
 */
package ru.evnoria.app.ui.shell

import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONException
import org.json.JSONObject
import ru.evnoria.app.AppOrigin
import ru.evnoria.app.BuildConfig
import ru.evnoria.app.MainActivity
import ru.evnoria.app.VoiceService

internal class ShellBridge(
    private val activity: MainActivity,
    private val downloads: Downloads,
) {
    /**
     * The script is read once, with the app version filled into its placeholder.
     */
    private val script = activity.assets.open("mobileShell.js").bufferedReader().use { it.readText() }
        .replace("{{VERSION}}", BuildConfig.VERSION_NAME)

    private var page: JavaScriptReplyProxy? = null
    private var tapsWanted = false
    private var pendingTap: String? = null
    private var joinsWanted = false
    private var pendingJoin: String? = null

    fun install(webView: WebView) {
        // State is reset before anything else. If either feature is missing, nothing is
        // registered, `page` stays null and every push method does nothing.
        pageStarted()
        if (
            !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) {
            return
        }
        val origin = setOf("https://web.talkhub.example")
        WebViewCompat.addWebMessageListener(
            webView,
            NATIVE_OBJECT,
            origin,
        ) { _, message, sourceOrigin, isMainFrame, replyProxy ->
            if (!isMainFrame || !AppOrigin.contains(sourceOrigin)) return@addWebMessageListener
            // Every accepted message refreshes `page` to the newest proxy.
            page = replyProxy
            message.data?.let { handle(it, replyProxy) }
        }
        WebViewCompat.addDocumentStartJavaScript(webView, script, origin)
    }

    fun requestLeave(): Boolean {
        // Returns false until the current document has sent at least one message, which lets the
        // caller fall back to its own handling.
        val target = page ?: return false
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
        target.postMessage(JSONObject().put("type", "leaveVoice").toString())
        return true
    }

    /**
     * The wanted flags are cleared so that each new document must ask again. Pending taps and
     * joins are kept, so they reach that document once it asks.
     */
    fun pageStarted() {
        page = null
        tapsWanted = false
        joinsWanted = false
        // Cancel saves started by the previous document.
        downloads.abortAll()
    }

    fun deliverTap(route: String) {
        // The route is stored first and stays pending until there is a page that wants taps. For
        // example, a tap that arrives before `notificationTaps` is resent from `handle`. Only the
        // latest route is kept.
        pendingTap = route
        val target = page
        if (target == null || !tapsWanted || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        pendingTap = null
        target.postMessage(
            JSONObject()
                .put("type", "notificationTap")
                .put("route", route)
                .toString(),
        )
    }

    fun deliverJoin(token: String) {
        pendingJoin = token
        val target = page
        if (target == null || !joinsWanted || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        pendingJoin = null
        target.postMessage(
            JSONObject()
                .put("type", "join")
                .put("token", token)
                .toString(),
        )
    }

    private fun handle(raw: String, replyProxy: JavaScriptReplyProxy) {
        // Malformed JSON is dropped. `optString` returns an empty string when `type` is missing,
        // so such a message matches no branch.
        val message = try {
            JSONObject(raw)
        } catch (_: JSONException) {
            return
        }
        when (message.optString("type")) {
            "voice" -> {
                if (message.optBoolean("active")) {
                    // A missing room name is passed on as an empty string.
                    VoiceService.start(activity, message.optString("roomName"))
                } else {
                    VoiceService.stop(activity)
                }
            }
            "notificationTaps" -> {
                tapsWanted = true
                pendingTap?.let(::deliverTap)
            }
            "requestNotifications" -> activity.requestNotifications()
            "notify" -> MessageNotifications.show(
                activity,
                message.optString("title"),
                message.optString("body"),
                message.optString("tag"),
                message.optString("route"),
            )
            "joinLinks" -> {
                joinsWanted = true
                pendingJoin?.let(::deliverJoin)
            }
            "saveStart" -> {
                // `optInt` returns 0 when `id` is missing or not a number.
                val id = message.optInt("id")
                val name = message.optString("name")
                // The ack callback captures this message's proxy, so the answer goes back to the
                // page that sent the message.
                downloads.start(id, name, message.optString("mime")) { ack(replyProxy, id, it) }
            }
            "saveChunk" -> {
                val id = message.optInt("id")
                downloads.chunk(id, message.optString("data")) { ack(replyProxy, id, it) }
            }
            "saveEnd" -> {
                val id = message.optInt("id")
                downloads.end(id) { ack(replyProxy, id, it) }
            }
            "saveAbort" -> downloads.abort(message.optInt("id"))
        }
    }

    // Tells the page whether a save step succeeded.
    private fun ack(replyProxy: JavaScriptReplyProxy, id: Int, ok: Boolean) {
        // When the feature is unsupported, no ack is sent.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        replyProxy.postMessage(
            JSONObject()
                .put("type", "saveAck")
                .put("id", id)
                .put("ok", ok)
                .toString(),
        )
    }

    private companion object {
        const val NATIVE_OBJECT = "evnoriaNative"
    }
}
