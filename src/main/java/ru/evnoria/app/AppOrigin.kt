package ru.evnoria.app

import android.net.Uri

/**
 * The web app the shell wraps. Only pages of exactly this origin may use the bridge, capture
 * media or stay inside the WebView.
 */
object AppOrigin {
    private const val SCHEME = "https"
    private const val HOST = "web.talkhub.example"

    /** The address MainActivity loads. */
    const val URL = "$SCHEME://$HOST/"

    // An explicit 443 is the same origin as no port at all.
    fun contains(uri: Uri): Boolean =
        uri.scheme == SCHEME && uri.host.equals(HOST, ignoreCase = true) && (uri.port == -1 || uri.port == 443)
}
