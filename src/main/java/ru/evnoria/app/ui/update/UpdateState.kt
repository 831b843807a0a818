package ru.evnoria.app.ui.update

import ru.evnoria.app.data.update.UpdatePolicy
import ru.evnoria.app.data.update.UpdateRepository

/**
 * Чистая логика предложения обновления — без `Activity`, диалогов и сети, поэтому
 * её можно проверить юнит-тестом.
 */
class UpdateState(
    private val repository: UpdateRepository,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** Уже спрашивали мы сервер в этом запуске приложения. */
    private var checkedThisRun = false

    /** Версия, сейчас зависающая диалогом. Не даёт наложить второй поверх первого. */
    private var offered: String? = null

    /** Версия, ждущая, пока пользователь разрешит установку из неизвестных источников. */
    private var waitingForPermission: String? = null

    /**
     * Решает, что делать на входе/возврате на передний план.
     *
     * Посередине разговора не зовём ни сервер, ни диалог.
     */
    fun resume(inCall: Boolean): ResumeAction {
        // A pending permission wait comes before everything else and fires only once because it is
        // cleared.
        waitingForPermission?.let { version ->
            waitingForPermission = null
            return if (repository.canInstallPackages()) {
                ResumeAction.Download(version)
            } else {
                // Разрешение не дали — сеть ради этого будить незачем.
                offered = null
                ResumeAction.None
            }
        }
        // Пока висит диалог или мы в звонке, затеваться с опросом — лишний трафик впустую.
        if (offered != null || inCall) return ResumeAction.None
        // The first resume of a run always checks; later ones check only after the interval, e.g.
        // a last check 13 hours ago gives Check.
        if (checkedThisRun && now() - repository.lastCheckAt() < UpdatePolicy.CHECK_EVERY_MS) {
            // Проверяли меньше 12 часов назад.
            return ResumeAction.None
        }
        // Set before the request, so a failed request is still counted.
        checkedThisRun = true
        return ResumeAction.Check
    }

    /**
     * Можно ли показать приглашение для [version]; если да — запоминает её как
     * висящую диалогом.
     */
    fun offer(version: String, inCall: Boolean, finishing: Boolean): Boolean {
        if (offered != null || inCall || finishing) return false
        offered = version
        return true
    }

    /** Отказ: предложенная версия откладывается в репозитории. */
    fun later() {
        // Defers only a pending offer; calling it again touches nothing.
        offered?.let { repository.defer(it) }
        offered = null
    }

    fun waitForPermission(version: String) {
        waitingForPermission = version
    }

    fun downloading(version: String) {
        offered = version
    }

    fun clearOffer() {
        offered = null
    }

    sealed interface ResumeAction {
        data object Check : ResumeAction
        data class Download(val version: String) : ResumeAction
        data object None : ResumeAction
    }
}
