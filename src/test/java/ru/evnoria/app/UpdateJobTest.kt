/*
 * Tests the in-app update flow against a stubs.UpdateServer that serves a temporary folder holding
 * one APK file. Before each test the installed package is signed with OURS and installing apps is
 * not allowed; archive sets what the package manager reports for the downloaded file, so each test
 * chooses its package name, version and certificate. nextDialog runs an action and waits for the
 * next dialog that has a message, and committed waits for the installer's status intent aimed at
 * MainActivity. Between them they cover the offer, a later deferral, the install-permission detour
 * and archives that must be refused.
 */
package ru.evnoria.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.evnoria.app.ui.update.AppUpdate
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pm get() = shadowOf(app.packageManager)
    private val folder = Files.createTempDirectory("updates").toFile()
    private val server = UpdateServer(folder)

    @Before
    fun signInstalledApp() {
        signed(pm.getInternalMutablePackageInfo(app.packageName), OURS)
        // The only file the server serves during these tests.
        File(folder, "evnoria-android-0.4.0.apk").writeText("apk 0.4.0")
        // Robolectric keeps this setting from test to test.
        pm.setCanRequestPackageInstalls(false)
    }

    @After
    fun stopServer() = server.close()

    private fun signed(info: PackageInfo, certificate: String) = info.apply {
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }
    }

    // What the phone reads from the downloaded archive.
    private fun archive(packageName: String = app.packageName, versionName: String = "0.4.0", certificate: String = OURS) {
        // Must match the path the app downloads to, or the archive info set here does not apply.
        val path = File(app.cacheDir, "updates/evnoria-android-0.4.0.apk").path
        pm.setPackageArchiveInfo(path, signed(PackageInfo().also { it.packageName = packageName; it.versionName = versionName }, certificate))
    }

    // Does [action], then waits for the dialog it brings up; the download's dialog, which has no message, is passed over.
    private fun nextDialog(action: () -> Unit): AlertDialog {
        val previous = ShadowAlertDialog.getLatestAlertDialog()
        action()
        // Waits for a dialog that differs from the one shown before, is showing and has a message.
        assertTrue(Shell.idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it !== previous && it?.isShowing == true && shadowOf(it).message.isNotEmpty() } })
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    // The dialog runs its listener from the main thread's queue.
    private fun AlertDialog.click(button: Int) {
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The status intent the installer sent for the committed session.
    private fun committed(): Intent {
        assertTrue(Shell.idleUntil { shadowOf(app).peekNextStartedActivity()?.action == AppUpdate.ACTION_INSTALL_STATUS })
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun newerVersionIsOfferedDownloadedCheckedAndInstalled() {
        archive()
        pm.setCanRequestPackageInstalls(true)
        lateinit var activity: ActivityController<MainActivity>
        val offer = nextDialog { activity = Shell.launch(api = server.address) }
        assertEquals("Доступна версия 0.4.0 (установлена 0.3.1).", shadowOf(offer).message)
        offer.click(DialogInterface.BUTTON_POSITIVE)
        val status = committed()
        activity.newIntent(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // The offer is cleared, so the check 12 hours on may offer again.
        app.getSharedPreferences("update", 0).edit().putLong("lastCheck", 0).commit()
        // The reset check time makes this resume ask the server again and offer the same version.
        nextDialog { activity.pause().resume() }

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        activity.newIntent(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        val failed = nextDialog {
            activity.newIntent(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID))
        }
        assertEquals("Не удалось установить обновление.", shadowOf(failed).message)
    }

    @Test
    fun laterHoldsTheOfferForADay() {
        // Choosing later defers the version; a new launch asks again but shows no new dialog.
        nextDialog { Shell.launch(api = server.address) }.click(DialogInterface.BUTTON_NEGATIVE)
        val offered = ShadowAlertDialog.getLatestAlertDialog()
        // A new run checks again at once, and finds the version deferred.
        Shell.launch(api = server.address)
        // Never true, so this idles for the whole 5 s and gives any late dialog time to appear.
        Shell.idleUntil { false }
        assertSame(offered, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun installWaitsForTheSettingThatAllowsIt() {
        archive()
        lateinit var activity: ActivityController<MainActivity>
        val offer = nextDialog { activity = Shell.launch(api = server.address) }
        nextDialog { offer.click(DialogInterface.BUTTON_POSITIVE) }.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        pm.setCanRequestPackageInstalls(true)
        activity.pause().resume()
        committed()
    }

    @Test
    fun archiveThatIsNotThisAppIsNeverInstalled() {
        pm.setCanRequestPackageInstalls(true)
        for (check in listOf({ archive(packageName = "com.example.other") }, { archive(versionName = "0.4.1") }, { archive(certificate = "0bad") })) {
            check()
            val offer = nextDialog { Shell.launch(api = server.address) }
            val failed = nextDialog { offer.click(DialogInterface.BUTTON_POSITIVE) }
            assertEquals("Не удалось установить обновление.", shadowOf(failed).message)
            assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
        }
    }

    private companion object {
        /**
         * The certificate bytes that sign the installed app and any archive that passes the check.
         */
        const val OURS = "3082a0b1"
    }
}
