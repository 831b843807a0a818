/*
 * Checks a cold start from the launcher: the WebView loads the app's address with JavaScript and
 * DOM storage on, the overlay shows its Russian connecting page, the bridge listener is limited to
 * the app's origin, and the injected script carries the installed version. After Shell.page marks
 * the page loaded and a second of idle time passes, the overlay is gone.
 */
package ru.evnoria.app

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShadowWebViewCompat

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensTheAppUnderTheConnectingOverlayUntilThePageLoads() {
        val activity = Shell.launch().get()
        val web = Shell.webView(activity)
        assertEquals("https://web.talkhub.example/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        val connecting = shadowOf(Shell.overlay(activity)).lastLoadDataWithBaseURL.data
        assertTrue(connecting, "lang=\"ru\"" in connecting && "Подключение…" in connecting)
        assertEquals(setOf("https://web.talkhub.example"), ShadowWebViewCompat.listeners[web]!!.origins)
        assertTrue("version: '0.3.1'" in ShadowWebViewCompat.scripts[web]!!.source)

        Shell.page(activity)
        // The overlay is removed from the looper, so the test runs it before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(Shell.overlay(activity))
        assertNotNull(Shell.webView(activity))
    }
}
