package ru.evnoria.app.data.update

// Решение об обновлении — чистое и без Android. Версия берётся из имени APK;
// сравнение только вперёд.
object UpdatePolicy {
  const val CHECK_EVERY_MS = 12L * 60 * 60 * 1000
  // Сколько не напоминаем об отложенной версии.
  const val DECLINE_HOLD_MS = 24L * 60 * 60 * 1000
  /**
   * Takes two to four numeric parts, e.g. evnoria-android-1.4.2.apk gives "1.4.2".
   */
  private val APK_NAME = Regex("""^evnoria-android-(\d+(?:\.\d+){1,3})\.apk$""")

  fun versionFromName(name: String): String? = APK_NAME.matchEntire(name)?.groupValues?.get(1)

  fun newer(candidate: String, current: String): Boolean {
    // Non-numeric and missing parts count as 0. So "1.10" is newer than "1.9", and "1.2" equals
    // "1.2.0", which gives false.
    val a = candidate.split('.').map { it.toIntOrNull() ?: 0 }
    val b = current.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(a.size, b.size)) {
      val x = a.getOrElse(i) { 0 }
      val y = b.getOrElse(i) { 0 }
      if (x != y) return x > y
    }
    return false
  }
}
