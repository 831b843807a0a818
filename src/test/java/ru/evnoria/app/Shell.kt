package ru.evnoria.app

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Page
import stubs.UpdateServer

/** Opens the app as the phone does and reads its screen, for the job tests and the Phone. */
object Shell {
    /** An update server over an empty folder: a resume asks this machine and finds nothing. */
    private val noUpdates by lazy { UpdateServer(Files.createTempDirectory("no-updates").toFile()) }

    val launcher: Intent get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    fun launch(intent: Intent = launcher, api: String = noUpdates.address): ActivityController<MainActivity> {
        System.setProperty("evnoria.api", api)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun root(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    fun webView(activity: MainActivity) = root(activity).getChildAt(0) as WebView

    /** The connecting overlay, or null when it is gone. */
    fun overlay(activity: MainActivity) = root(activity).let { if (it.childCount > 1) it.getChildAt(1) as WebView else null }

    /** The app's page, its document started and loaded. */
    fun page(activity: MainActivity): Page {
        val web = webView(activity)
        shadowOf(web).webViewClient.onPageStarted(web, AppOrigin.URL, null)
        shadowOf(web).webViewClient.onPageFinished(web, AppOrigin.URL)
        return Page(web)
    }

    /** Runs the main thread until [done] holds, while background threads work, for at most 5 s. */
    fun idleUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }
}
