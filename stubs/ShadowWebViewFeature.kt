/*
 * Stand-in for the WebView's feature checks, which Robolectric's WebView can't answer: the two
 * features the app's bridge needs, a start script and a message listener, are supported.
 * Switched on for every Robolectric run in robolectric.properties.
 */
package stubs

import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean =
            feature == WebViewFeature.DOCUMENT_START_SCRIPT || feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}
