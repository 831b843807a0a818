/*
 * Hosts the web app in one full-screen WebView that stays under a connecting overlay until a
 * main-frame load finishes cleanly. The WebView and chrome clients report back through
 * onPageStarted, onPageFinished, onPageFailed and replaceWebView; a main-frame error sets
 * loadFailed, so the onPageFinished that follows keeps the overlay, and a reload is retried after
 * RETRY_MS. Start and new intents go through handle, which passes notification taps and join links
 * to the bridge and install status to the updater. The clients, bridge and updater live as long as
 * the activity, while the WebView itself can be swapped after a renderer crash.
 */
package ru.evnoria.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import ru.evnoria.app.data.download.DownloadRepository
import ru.evnoria.app.data.update.AndroidUpdateRepository
import ru.evnoria.app.ui.shell.ConnectingOverlay
import ru.evnoria.app.ui.shell.Downloads
import ru.evnoria.app.ui.shell.MessageNotifications
import ru.evnoria.app.ui.shell.ShellBridge
import ru.evnoria.app.ui.shell.ShellChromeClient
import ru.evnoria.app.ui.shell.ShellWebViewClient
import ru.evnoria.app.ui.update.AppUpdate

/**
 * Оболочка: один WebView с веб-приложением на весь экран, под заставкой «Подключение…»,
 * пока страница не загрузится. Сюда сходятся клиенты WebView, мост к странице, голосовой
 * сервис, уведомления, ссылки-приглашения и обновление.
 */
class MainActivity : ComponentActivity() {

    /**
     * Holds the WebView at index 0; the test helper Shell reads child 0 as the WebView and child
     * 1, when present, as the overlay.
     */
    private lateinit var root: FrameLayout
    /**
     * Reassigned by replaceWebView, so callbacks compare against it to ignore a WebView that has
     * already been replaced.
     */
    private lateinit var webView: WebView
    private lateinit var overlay: ConnectingOverlay
    /**
     * The clients and the bridge are created once and attached to every new WebView, so a replaced
     * WebView gets the same instances.
     */
    private lateinit var webClient: ShellWebViewClient
    private lateinit var chromeClient: ShellChromeClient
    private lateinit var bridge: ShellBridge
    private lateinit var update: AppUpdate

    private val main = Handler(Looper.getMainLooper())
    // Set by a main-frame error and cleared by the next load, so its onPageFinished keeps the overlay.
    private var loadFailed = false
    /**
     * Reads webView when it runs, not when it is posted, so after replaceWebView it reloads the
     * current instance.
     */
    private val reload = Runnable { webView.reload() }

    /**
     * Order matters: the clients and the bridge must exist before newWebView attaches them, and
     * the overlay is shown before the first load starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        setContentView(root)
        webClient = ShellWebViewClient(this)
        chromeClient = ShellChromeClient(this)
        bridge = ShellBridge(this, Downloads(this, DownloadRepository(this)))
        overlay = ConnectingOverlay(this, root)
        webView = newWebView()
        root.addView(webView, MATCH, MATCH)
        overlay.show()
        webView.loadUrl(AppOrigin.URL)

        // Lets the voice notification's disconnect action reach the page; onDestroy clears it
        // again.
        VoiceService.leaveRequest = bridge::requestLeave
        // The status intent targets this activity with ACTION_INSTALL_STATUS, so the installer's
        // answer comes back through onNewIntent and handle; the lambda lets the updater see
        // whether a call is running.
        update = AppUpdate(
            this,
            AndroidUpdateRepository(
                this,
                BuildConfig.VERSION_NAME,
                Intent(this, MainActivity::class.java).setAction(AppUpdate.ACTION_INSTALL_STATUS),
            ),
        ) { VoiceService.inCall }

        // «Назад»: сначала выход из полноэкранного видео, потом история WebView, потом из приложения.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = when {
                chromeClient.isFullscreen -> chromeClient.onHideCustomView()
                webView.canGoBack() -> webView.goBack()
                else -> finish()
            }
        })
        // A recreated activity already handled its start intent.
        if (savedInstanceState == null) handle(intent)
    }

    /**
     * Later intents are routed the same way as the start intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    override fun onResume() {
        super.onResume()
        // Lets the updater act on each return to the foreground.
        update.onResume()
    }

    override fun onDestroy() {
        VoiceService.leaveRequest = null
        // Drops a pending reload before the WebView it would call is destroyed.
        main.removeCallbacks(reload)
        overlay.destroy()
        webView.destroy()
        super.onDestroy()
    }

    /**
     * A main-frame error arrives between page start and page finish, so the flag is cleared at the
     * start of each load.
     */
    fun onPageStarted() {
        loadFailed = false
        // Tells the bridge a new document began; the tests show that this drops saves the old page
        // left unfinished.
        bridge.pageStarted()
    }

    fun onPageFinished(view: WebView) {
        // A replaced WebView may still report its last load.
        if (view === webView && !loadFailed) overlay.hide()
    }

    fun onPageFailed() {
        loadFailed = true
        overlay.show()
        // Removing first keeps at most one reload pending, so repeated errors do not stack
        // reloads; an error at 0 ms reloads once at 3000 ms.
        main.removeCallbacks(reload)
        main.postDelayed(reload, RETRY_MS)
    }

    /** Рендерер упал: мёртвый WebView уничтожаем, на его место ставим новый под заставкой. */
    fun replaceWebView() {
        val dead = webView
        // The old index is kept so the new WebView goes back under the overlay rather than on top
        // of it.
        val index = root.indexOfChild(dead)
        root.removeView(dead)
        dead.destroy()
        webView = newWebView()
        root.addView(webView, index, ViewGroup.LayoutParams(MATCH, MATCH))
        overlay.show()
        webView.loadUrl(AppOrigin.URL)
    }

    fun requestNotifications() = chromeClient.requestNotifications()

    private fun newWebView() = WebView(this).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Lets the page start audio and video without a tap.
        settings.mediaPlaybackRequiresUserGesture = false
        webViewClient = webClient
        webChromeClient = chromeClient
        // Installs the bridge on each new WebView, including those made by replaceWebView.
        bridge.install(this)
    }

    private fun handle(intent: Intent?) {
        // A null intent or any other action does nothing.
        when (intent?.action) {
            MessageNotifications.ACTION_TAP ->
                intent.getStringExtra(MessageNotifications.EXTRA_ROUTE)?.let(bridge::deliverTap)
            AppUpdate.ACTION_INSTALL_STATUS -> update.onInstallStatus(intent)
            Intent.ACTION_VIEW -> joinToken(intent.data)?.let(bridge::deliverJoin)
        }
    }

    // https://web.talkhub.example/join/<token>; any other link is not an invitation.
    private fun joinToken(uri: Uri?): String? {
        // For example, /join/T0K3N yields "T0K3N", while /join/a/b, /join and /chat/x yield null.
        if (uri == null || !AppOrigin.contains(uri)) return null
        val path = uri.pathSegments
        return if (path.size == 2 && path[0] == "join") path[1] else null
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        /**
         * Delay in milliseconds before a failed main-frame load is reloaded.
         */
        const val RETRY_MS = 3_000L
    }
}
