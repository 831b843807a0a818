/*
 * Stand-in for the phone: Robolectric hosts the app, and this opens MainActivity as the launcher
 * does (create, start, resume), then prints what the screen holds. With -Dupdates=<folder> an
 * UpdateServer serves that folder and the setting evnoria.api points at it.
 * Run: mvn -q test -Dtest=Phone [-Dupdates=<folder>]
 */
package stubs

import android.app.AlertDialog
import android.content.DialogInterface
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.evnoria.app.Shell

@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test
    fun start() {
        val folder = System.getProperty("updates")?.let(::File) ?: Files.createTempDirectory("updates").toFile()
        UpdateServer(folder).use { server ->
            val activity = Shell.launch(api = server.address).get()
            println("address: ${shadowOf(Shell.webView(activity)).lastLoadedUrl}")
            println("connecting overlay: ${if (Shell.overlay(activity) != null) "up" else "gone"}")
            // The update check runs on a worker thread; its dialog, if any, comes back to the main one.
            Shell.idleUntil { ShadowAlertDialog.getLatestDialog() != null }
            (ShadowAlertDialog.getLatestDialog() as AlertDialog?)?.let { dialog ->
                val shadow = shadowOf(dialog)
                val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
                    .mapNotNull { dialog.getButton(it)?.text }
                println("dialog: ${shadow.title}: ${shadow.message} ${buttons.joinToString(" / ", "[", "]")}")
            } ?: println("dialog: none")
        }
    }
}
