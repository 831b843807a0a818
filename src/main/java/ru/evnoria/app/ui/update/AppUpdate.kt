/*
 * Runs the in-app update flow on Android, turning the decisions made by UpdateState into dialogs,
 * background work and installer handling. onResume asks the state what to do and runs any server
 * check on a background thread. A version that is found is posted back to the main thread to be
 * offered. Accepting it either starts the download at once or first opens the unknown-sources
 * settings screen, and a later onResume continues from there. The installer's status intent
 * arrives through onInstallStatus, which confirms, defers, clears the offer or reports failure.
 */
package ru.evnoria.app.ui.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.ProgressBar
import androidx.core.content.IntentCompat
import java.util.concurrent.Executors
import ru.evnoria.app.BuildConfig
import ru.evnoria.app.R
import ru.evnoria.app.data.update.UpdateRepository

/**
 * Оркестровка обновления поверх [UpdateRepository]. Вся решающая логика — в
 * [UpdateState]; здесь только платформенный каркас вокруг неё: диалоги, фоновая
 * работа и приём статуса установки.
 */
class AppUpdate(
    private val activity: Activity,
    private val repository: UpdateRepository,
    private val inCall: () -> Boolean,
) {
    /**
     * A single thread keeps the server check and the download in order and off the main thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Results of background work come back here, because dialogs must be shown on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val state = UpdateState(repository)

    // ── вход ─────────────────────────────────────────────────

    fun onResume() {
        // Download is returned only when a version was waiting for the install permission and that
        // permission is now granted.
        when (val action = state.resume(inCall())) {
            UpdateState.ResumeAction.None -> Unit
            UpdateState.ResumeAction.Check -> io.execute { check() }
            is UpdateState.ResumeAction.Download -> download(action.version)
        }
    }

    /** Статус установки из [PackageInstaller] ([ACTION_INSTALL_STATUS]). */
    fun onInstallStatus(intent: Intent) {
        // An intent with no status is treated as a failure.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = IntentCompat.getParcelableExtra(
                    intent,
                    Intent.EXTRA_INTENT,
                    Intent::class.java,
                )
                // The installer needs the user to confirm, and without its confirmation intent
                // there is nothing to show.
                if (confirm != null) activity.startActivity(confirm) else failed()
            }
            // An abort counts as a refusal, so the offered version is deferred.
            PackageInstaller.STATUS_FAILURE_ABORTED -> later()
            PackageInstaller.STATUS_SUCCESS -> state.clearOffer()
            else -> failed()
        }
    }

    // ── опрос и приглашение ──────────────────────────────────

    private fun check() {
        // This runs on the io thread, and no available version means there is nothing to offer.
        val version = repository.availableVersion() ?: return
        main.post { offer(version) }
    }

    private fun offer(version: String) {
        // The state refuses while another dialog is up, during a call, or when the activity is
        // finishing.
        if (!state.offer(version, inCall = inCall(), finishing = activity.isFinishing)) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_title)
            .setMessage(activity.getString(R.string.update_message, version, BuildConfig.VERSION_NAME))
            .setPositiveButton(R.string.update_install) { _, _ -> install(version) }
            .setNegativeButton(R.string.update_later) { _, _ -> later() }
            // Свайп и «назад» — это тоже «нет», а не просто закрытие.
            .setOnCancelListener { later() }
            .show()
    }

    private fun later() {
        state.later()
    }

    // ── установка ────────────────────────────────────────────

    private fun install(version: String) {
        // When installs are already allowed, the permission dialog is skipped.
        if (repository.canInstallPackages()) {
            download(version)
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_title)
            .setMessage(R.string.update_allow)
            .setPositiveButton(R.string.update_open_settings) { _, _ ->
                state.waitForPermission(version)
                val settings = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                )
                // After the user returns from settings, the next onResume checks the permission
                // again through waitingForPermission.
                activity.startActivity(settings)
            }
            .setNegativeButton(R.string.update_later) { _, _ -> later() }
            .setOnCancelListener { later() }
            .show()
    }

    private fun download(version: String) {
        // Keeping the version marked as offered stops onResume from starting a new check during
        // the download.
        state.downloading(version)
        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
            setPadding(PADDING, PADDING, PADDING, 0)
        }
        // The dialog cannot be cancelled, so it stays up until the background task dismisses it.
        val busy = AlertDialog.Builder(activity)
            .setTitle(R.string.update_downloading)
            .setView(progress)
            .setCancelable(false)
            .show()
        io.execute {
            val handedOver = repository.downloadAndInstall(version)
            main.post {
                busy.dismiss()
                // A handed-over install reports its result later through onInstallStatus.
                if (!handedOver) failed()
            }
        }
    }

    private fun failed() {
        // The offer is cleared without deferring, so a later check may offer the same version
        // again.
        state.clearOffer()
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_title)
            .setMessage(R.string.update_failed)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    companion object {
        /**
         * This is the action of the installer status intent that onInstallStatus reads.
         */
        const val ACTION_INSTALL_STATUS = "ru.evnoria.app.INSTALL_STATUS"
        private const val PADDING = 48
    }
}
