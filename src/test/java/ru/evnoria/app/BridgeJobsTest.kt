/*
 * Robolectric tests of the page-to-shell bridge: stubs.Page sends JSON messages the way the page
 * would and records in received what the shell posts back. Each test launches MainActivity through
 * Shell.launch and marks the page as loaded with Shell.page before sending anything. They cover
 * the voice service's lifetime, message notifications and their taps, join links, chunked saves
 * into Downloads, file-name cleaning, and the filtering of wrong origins, subframes and malformed
 * JSON. savedText reads a finished download back from MediaStore, so these tests check the saved
 * bytes themselves.
 */
package ru.evnoria.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import stubs.Page

@RunWith(RobolectricTestRunner::class)
class BridgeJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Parses the newest message the shell sent to the page; this fails if nothing was received.
     */
    private fun Page.last() = JSONObject(received.last())

    @Test
    fun voiceRoomRunsTheServiceUntilThePageLeavesOrTheUserDisconnects() {
        val activity = Shell.launch()
        val page = Shell.page(activity.get())
        page.send("""{"type":"voice","active":true,"roomName":"Кухня"}""")
        // Robolectric only records the start, so the service is then built and started by hand
        // from that intent.
        val start = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(VoiceService::class.java, start).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Кухня", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Отключиться", notification.actions[0].title)
        // A wake lock is held for as long as the call runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(VoiceService.inCall)

        // «Отключиться» in the shade reaches the page through MainActivity.
        val leave = shadowOf(notification.actions[0].actionIntent).savedIntent
        // The leave action only asks the page to leave; the service keeps running until the page
        // reports that voice is no longer active.
        service.onStartCommand(leave, 0, 2)
        assertEquals("leaveVoice", page.last().getString("type"))
        assertFalse(shadowOf(service).isStoppedBySelf)
        page.send("""{"type":"voice","active":false}""")
        // Only the inactive voice message from the page stops the service.
        assertEquals(VoiceService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(VoiceService.inCall)

        // With no activity left, the service stops itself.
        activity.destroy()
        // onDestroy cleared leaveRequest, so with no page left to ask, the same action makes the
        // service stop itself.
        service.onStartCommand(leave, 0, 3)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun messageNotificationIsShownAndItsTapReachesThePageOnceItOptsIn() {
        val activity = Shell.launch()
        val page = Shell.page(activity.get())
        // The page's request turns into a runtime request for POST_NOTIFICATIONS.
        page.send("""{"type":"requestNotifications"}""")
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity.get()).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        page.send("""{"type":"notify","title":"Аня","body":"Привет","tag":"chat-7","route":"/chat/7"}""")
        val manager = app.getSystemService(NotificationManager::class.java)
        // single() also checks that exactly one notification was posted, on the "messages"
        // channel.
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("messages", shown.channelId)
        assertEquals("Аня", shown.extras.getString(Notification.EXTRA_TITLE))

        // The tap comes before the page opts in: it is kept until then.
        activity.newIntent(shadowOf(shown.contentIntent).savedIntent)
        assertTrue(page.received.isEmpty())
        page.send("""{"type":"notificationTaps"}""")
        // The tap was held while the page had not opted in, and it is delivered exactly once after
        // it does.
        assertEquals("""{"type":"notificationTap","route":"\/chat\/7"}""", page.received.single())
    }

    /**
     * Join links are held until the page sends joinLinks; after that, new intents are delivered at
     * once.
     */
    @Test
    fun joinLinkReachesThePageAtStartAndAsANewIntent() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://web.talkhub.example/join/T0K3N"))
        val activity = Shell.launch(link)
        val page = Shell.page(activity.get())
        page.send("""{"type":"joinLinks"}""")
        assertEquals("T0K3N", page.last().getString("token"))

        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://web.talkhub.example/join/second")))
        assertEquals("second", page.last().getString("token"))
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/join/x")))
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://web.talkhub.example/chat/x")))
        // Two messages: the token from the start link and "second"; the other host and the
        // non-join path sent nothing.
        assertEquals(2, page.received.size)
    }

    @Test
    fun downloadIsSavedInDownloadsChunkByChunk() {
        val page = Shell.page(Shell.launch().get())
        page.send("""{"type":"saveStart","id":3,"name":"отчёт.txt","mime":"text/plain"}""")
        page.send("""{"type":"saveChunk","id":3,"data":"0J/RgNC40LLQtdGCLCA="}""")
        page.send("""{"type":"saveChunk","id":3,"data":"0LzQuNGAIQ=="}""")
        page.send("""{"type":"saveEnd","id":3}""")
        // Saves run off the main thread, so the test idles until all four acknowledgements (start,
        // two chunks, end) have come back.
        assertTrue(Shell.idleUntil { page.received.size == 4 })
        assertTrue(page.received.all { JSONObject(it).run { getString("type") == "saveAck" && getInt("id") == 3 && getBoolean("ok") } })
        assertEquals("Файл «отчёт.txt» сохранён в «Загрузки»", ShadowToast.getTextOfLatestToast())
        // The file holds the chunks' data joined in the order it was sent.
        assertEquals("Привет, мир!", savedText("отчёт.txt"))
    }

    @Test
    fun saveAbortAndANewPageDropUnfinishedSaves() {
        val activity = Shell.launch().get()
        val page = Shell.page(activity)
        page.send("""{"type":"saveStart","id":1,"name":"a.txt","mime":"text/plain"}""")
        page.send("""{"type":"saveStart","id":2,"name":"b.txt","mime":"text/plain"}""")
        page.send("""{"type":"saveAbort","id":1}""")
        page.send("""{"type":"saveChunk","id":1,"data":"AA=="}""")
        Shell.page(activity)
        page.send("""{"type":"saveChunk","id":2,"data":"AA=="}""")
        assertTrue(Shell.idleUntil { page.received.size == 4 })
        assertEquals(listOf(true, true, false, false), page.received.map { JSONObject(it).getBoolean("ok") })
        assertNull(savedText("a.txt"))
        assertNull(savedText("b.txt"))
    }

    /**
     * Each voice message is rejected: a foreign host, the right host over http, a subframe, and
     * JSON cut short; so no service starts.
     */
    @Test
    fun bridgeIgnoresOtherOriginsSubframesAndMalformedMessages() {
        val activity = Shell.launch().get()
        Shell.page(activity)
        val web = Shell.webView(activity)
        val voice = """{"type":"voice","active":true,"roomName":"x"}"""
        Page(web, origin = "https://evil.example").send(voice)
        Page(web, origin = "http://web.talkhub.example").send(voice)
        Page(web, mainFrame = false).send(voice)
        Page(web).send("""{"type":"voice","active":true""")
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(VoiceService.inCall)
    }

    @Test
    fun savedFileNameIsMadeSafe() {
        val page = Shell.page(Shell.launch().get())
        page.send("""{"type":"saveStart","id":1,"name":"../a/b\u0001.txt","mime":"text/plain"}""")
        page.send("""{"type":"saveEnd","id":1}""")
        assertTrue(Shell.idleUntil { page.received.size == 2 })
        // No chunks were sent, so the finished file is empty.
        assertEquals("", savedText("_a_b_.txt"))
        page.send("""{"type":"saveStart","id":2,"name":" .. ","mime":"text/plain"}""")
        page.send("""{"type":"saveEnd","id":2}""")
        assertTrue(Shell.idleUntil { page.received.size == 4 })
        // MediaStore adds the extension of the type.
        assertEquals("", savedText("download.txt"))
    }

    // The text of the finished download of that name, or null.
    private fun savedText(name: String): String? {
        val resolver = app.contentResolver
        resolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Downloads._ID),
            "${MediaStore.Downloads.DISPLAY_NAME} = ? AND ${MediaStore.Downloads.IS_PENDING} = 0",
            arrayOf(name),
            null,
        )?.use { rows ->
            if (!rows.moveToFirst()) return null
            // Builds the entry's content URI from its _ID.
            val uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, rows.getLong(0).toString())
            return resolver.openInputStream(uri)!!.use { String(it.readBytes()) }
        }
        return null
    }
}
