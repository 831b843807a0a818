/*
 * Streams a downloaded APK as base.apk into a new full-install PackageInstaller session bound to
 * this app's package, then commits it with a mutable PendingIntent that wraps installStatus.
 */
package ru.evnoria.app.data.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File

// Сама установка: кладём скачанный APK целиком в PackageInstaller-сессию и
// коммитим. Сбой любой стадии — false.
class ApkInstaller(private val context: Context, private val installStatus: Intent) {
  fun commit(apk: File): Boolean =
    try {
      val installer = context.packageManager.packageInstaller
      val id = installer.createSession(
        PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
          .also { it.setAppPackageName(context.packageName) },
      )
      installer.openSession(id).use { session ->
        apk.inputStream().use { input ->
          session.openWrite("base.apk", 0, apk.length()).use { out ->
            input.copyTo(out)
            // fsync flushes the written bytes to storage before the stream closes and the session
            // is committed.
            session.fsync(out)
          }
        }
        // FLAG_MUTABLE: система дописывает статус установки в extras интента.
        session.commit(
          PendingIntent.getActivity(
            context, id, installStatus,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
          ).intentSender,
        )
      }
      // Returning true only means the commit was submitted; the install result arrives later
      // through installStatus.
      true
    } catch (e: Exception) {
      false
    }
}
