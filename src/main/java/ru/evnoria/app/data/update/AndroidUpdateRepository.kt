package ru.evnoria.app.data.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.core.content.edit
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Онлайн-апдейтер: узнаёт доступную версию из списка загрузок на сервере,
// качает APK и ставит его через PackageInstaller.
class AndroidUpdateRepository(
  private val context: Context,
  private val currentVersion: String,
  installStatus: Intent,
) : UpdateRepository {
  private val prefs = context.getSharedPreferences("update", Context.MODE_PRIVATE)
  private val installer = ApkInstaller(context, installStatus)

  override fun lastCheckAt(): Long = prefs.getLong(LAST_CHECK, 0)

  override fun availableVersion(): String? {
    // Время проверки пишем до запроса: сбой сети тоже считается проверкой.
    prefs.edit { putLong(LAST_CHECK, System.currentTimeMillis()) }
    val name = try {
      // A missing "android" key fails the file-name match below, so no version is offered.
      JSONObject(fetchText("$API/api/desktop-downloads")).optString("android")
    } catch (e: Exception) {
      return null
    }
    val version = UpdatePolicy.versionFromName(name) ?: return null
    if (!UpdatePolicy.newer(version, currentVersion)) return null
    // Отложил именно эту версию — молчим сутки, новую не прячем.
    if (prefs.getString(DECLINED, null) == version &&
      System.currentTimeMillis() - prefs.getLong(DECLINED_AT, 0) < UpdatePolicy.DECLINE_HOLD_MS
    ) return null
    return version
  }

  override fun defer(version: String) {
    prefs.edit {
      putString(DECLINED, version)
      putLong(DECLINED_AT, System.currentTimeMillis())
    }
  }

  override fun canInstallPackages(): Boolean = context.packageManager.canRequestPackageInstalls()

  // Ставим через сессию PackageInstaller. Коммит только после сверки пакета с
  // установленным приложением. Не скачалось или не прошло сверку — false.
  override fun downloadAndInstall(version: String): Boolean {
    val apk = try {
      fetchApk("evnoria-android-$version.apk")
    } catch (e: Exception) {
      null
    }
    // The checks short-circuit in this order, so a session is only opened for a downloaded APK
    // that passed isOurs.
    return apk != null && isOurs(apk, version) && installer.commit(apk)
  }

  // Перед загрузкой каталог cacheDir/updates очищается, чтобы старые APK не копились.
  private fun fetchApk(name: String): File {
    val dir = File(context.cacheDir, "updates").apply {
      // Wiping the folder first keeps at most one downloaded APK on disk.
      deleteRecursively()
      mkdirs()
    }
    val sink = File(dir, name)
    val connection = open("$API/desktop-updates/$name")
    return try {
      if (connection.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${connection.responseCode}")
      // The header length is -1 when the server sends none, so this check passes. The cap is then
      // enforced while reading.
      if (connection.contentLengthLong > MAX_APK_BYTES) error("too large")
      var total = 0L
      connection.inputStream.use { input ->
        sink.outputStream().use { out ->
          val buf = ByteArray(64 * 1024)
          while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            if (total > MAX_APK_BYTES) error("too large") // длина в заголовке может не прийти
            out.write(buf, 0, n)
          }
        }
      }
      // If anything above throws, the partial file stays in place until the next fetch wipes the
      // folder.
      sink
    } finally {
      connection.disconnect()
    }
  }

  // Своим признаём APK, если совпадают пакет, объявленная версия и сертификаты
  // подписи с установленным приложением.
  private fun isOurs(apk: File, version: String): Boolean {
    val pm = context.packageManager
    val incoming = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
      ?: return false
    val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
    // Two empty signer sets would compare equal. The last clause stops an unsigned archive from
    // matching that way.
    return incoming.packageName == context.packageName &&
      incoming.versionName == version &&
      signers(incoming) == signers(installed) &&
      signers(installed).isNotEmpty()
  }

  /**
   * A null signingInfo becomes an empty set. Certificates are compared by their hex encoding as a
   * set, so order does not matter.
   */
  private fun signers(info: PackageInfo): Set<String> =
    info.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet().orEmpty()

  private fun open(url: String): HttpURLConnection =
    (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = TIMEOUT_MS
      readTimeout = TIMEOUT_MS
      // Redirects are not followed, so any 3xx reply fails the HTTP_OK check.
      instanceFollowRedirects = false
    }

  private fun fetchText(url: String): String {
    val connection = open(url)
    try {
      if (connection.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${connection.responseCode}")
      return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
      connection.disconnect()
    }
  }

  private companion object {
    // The system property evnoria.api points runs and tests at another server.
    val API: String get() = System.getProperty("evnoria.api") ?: "https://api.updates.example"
    /**
     * This limit applies to the connect and to each read, not to the whole download.
     */
    const val TIMEOUT_MS = 10_000
    // Потолок размера скачиваемого APK — 100 МБ.
    const val MAX_APK_BYTES = 100L * 1024 * 1024
    const val LAST_CHECK = "lastCheck"
    const val DECLINED = "declined"
    const val DECLINED_AT = "declinedAt"
  }
}
