/*
 * Shows a full-screen WebView over `root` that renders a bundled connecting page, and fades it
 * away once the connection is up. The single `view` field is the shared state: `show` reuses a
 * live overlay or builds a new one, `hide` fades it out and then removes it, and `destroy` removes
 * it at once. If the overlay's render process dies, the overlay is rebuilt through `destroy`
 * followed by `show`.
 */
package ru.evnoria.app.ui.shell

import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import ru.evnoria.app.MainActivity
import ru.evnoria.app.R

internal class ConnectingOverlay(
    private val activity: MainActivity,
    private val root: FrameLayout,
) {
    /**
     * The template is read once, at construction, and its language and text placeholders are
     * filled from string resources.
     */
    private val page = activity.assets.open("connecting.html").bufferedReader().use { it.readText() }
        .replace("{{LANG}}", activity.getString(R.string.page_lang))
        .replace("{{CONNECTING}}", activity.getString(R.string.connecting))
    private val client = object : WebViewClient() {
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Only a crash of the current overlay triggers a rebuild. Returning true marks the
            // crash as handled, so WebView does not take the app process down with it.
            if (this@ConnectingOverlay.view === view) {
                destroy()
                show()
            }
            return true
        }
    }
    private var view: WebView? = null

    fun show() {
        // If a `hide` fade is still running, cancelling it skips its end action, so the same
        // overlay stays up at full opacity.
        view?.let {
            it.animate().cancel()
            it.alpha = 1f
            return
        }
        val overlay = WebView(activity).apply {
            setBackgroundColor(activity.getColor(R.color.page_background))
            // The page is static data with a null base URL, so it gets no script and no file or
            // content access.
            settings.javaScriptEnabled = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            webViewClient = client
            loadDataWithBaseURL(null, page, "text/html", "utf-8", null)
        }
        root.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        view = overlay
    }

    fun hide() {
        val overlay = view ?: return
        overlay.animate().alpha(0f).setDuration(FADE_MS).withEndAction {
            // The overlay may have been destroyed, or replaced by a new one, while it was fading.
            // In that case the end action leaves the newer view alone and does not destroy this
            // one a second time.
            if (view !== overlay) return@withEndAction
            view = null
            root.removeView(overlay)
            overlay.destroy()
        }
    }

    fun destroy() {
        view?.let {
            it.animate().cancel()
            root.removeView(it)
            it.destroy()
        }
        view = null
    }

    private companion object {
        const val FADE_MS = 200L
    }
}
