package ru.evnoria.app.data.update

/**
 * In AndroidUpdateRepository, lastCheckAt is 0 until the first check, and both the check and the
 * defer times persist in preferences.
 */
interface UpdateRepository {
  // Когда проверялись последний раз (мс).
  fun lastCheckAt(): Long

  // Версия, доступная для обновления, или null (не новее, отложена, сбой сети).
  // Факт проверки запоминается при каждом вызове.
  fun availableVersion(): String?

  // Отложили именно эту версию — сутки о ней не напоминаем.
  fun defer(version: String)

  // Разрешено ли приложению запрашивать установку пакетов.
  fun canInstallPackages(): Boolean

  // Скачиваем APK нужной версии, сверяем с установленным приложением и коммитим
  // в PackageInstaller-сессию. false — установка не запущена.
  fun downloadAndInstall(version: String): Boolean
}
