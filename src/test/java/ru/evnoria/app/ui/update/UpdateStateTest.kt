/*
 * Drives UpdateState through a fake repository and a settable clock, checking when a resume asks
 * for a check or a download, and how offers are held, refused and deferred. Each test sets the
 * fake's lastCheck and canInstall, and the fake records defer calls. availableVersion and
 * downloadAndInstall throw, so any call to them fails the test.
 */
package ru.evnoria.app.ui.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.evnoria.app.data.update.UpdateRepository
import ru.evnoria.app.ui.update.UpdateState.ResumeAction

class UpdateStateTest {
    /**
     * Starts at 100 hours so that times an hour or 13 hours back stay positive.
     */
    private var now = 100 * HOUR
    private val repository = object : UpdateRepository {
        var lastCheck = 0L
        var canInstall = false
        val deferred = mutableListOf<String>()
        override fun lastCheckAt() = lastCheck
        override fun availableVersion() = error("not asked by UpdateState")
        override fun defer(version: String) { deferred += version }
        override fun canInstallPackages() = canInstall
        override fun downloadAndInstall(version: String) = error("not asked by UpdateState")
    }
    /**
     * The clock lambda reads now, so moving now moves time for UpdateState.
     */
    private val state = UpdateState(repository) { now }

    @Test
    fun firstResumeChecksThenOnlyEveryTwelveHoursAndNeverInACall() {
        repository.lastCheck = now - HOUR
        assertEquals(ResumeAction.None, state.resume(inCall = true))
        // The first resume outside a call checks even though the last check was only an hour ago.
        assertEquals(ResumeAction.Check, state.resume(inCall = false))
        repository.lastCheck = now
        now += 11 * HOUR
        assertEquals(ResumeAction.None, state.resume(inCall = false))
        now += 2 * HOUR
        assertEquals(ResumeAction.None, state.resume(inCall = true))
        // At 13 hours after the last check, past the twelve-hour limit, a check is due once the
        // call is over.
        assertEquals(ResumeAction.Check, state.resume(inCall = false))
        assertFalse(state.offer("0.4.0", inCall = true, finishing = false))
        assertFalse(state.offer("0.4.0", inCall = false, finishing = true))
    }

    @Test
    fun anOfferShownHoldsChecksAndLaterDefersItOnce() {
        assertTrue(state.offer("0.4.0", inCall = false, finishing = false))
        assertFalse(state.offer("0.4.1", inCall = false, finishing = false))
        assertEquals(ResumeAction.None, state.resume(inCall = false))
        state.later()
        // The second later records nothing, because the offer was already dropped.
        state.later()
        assertEquals(listOf("0.4.0"), repository.deferred)
        assertEquals(ResumeAction.Check, state.resume(inCall = false))
    }

    @Test
    fun returnFromTheSettingDownloadsOnlyWhenInstallsAreAllowed() {
        assertEquals(ResumeAction.Check, state.resume(inCall = false))
        // The first resume is spent, so from here the twelve-hour rule decides, and 13 hours back
        // makes a check due.
        repository.lastCheck = now - 13 * HOUR
        state.offer("0.4.0", inCall = false, finishing = false)
        state.waitForPermission("0.4.0")
        assertEquals(ResumeAction.None, state.resume(inCall = false))
        // The wait is over; the offer is cleared, so the next resume may check.
        assertEquals(ResumeAction.Check, state.resume(inCall = false))

        state.offer("0.4.0", inCall = false, finishing = false)
        state.waitForPermission("0.4.0")
        repository.canInstall = true
        // With installs allowed, the return downloads the offered version even during a call.
        assertEquals(ResumeAction.Download("0.4.0"), state.resume(inCall = true))
    }

    private companion object {
        const val HOUR = 60 * 60 * 1000L
    }
}
