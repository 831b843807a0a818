/*
 * Robolectric tests of the WebView and chrome clients as MainActivity wires them: load errors and
 * renderer crashes, link routing, capture permissions, the file chooser with camera captures,
 * fullscreen video and the back button. JUnit makes a new instance for each test, so each test
 * gets its own launched activity. Small fakes stand in for WebResourceRequest, WebResourceError,
 * PermissionRequest and FileChooserParams, and answerPermissions plays the system's answer to the
 * app's last runtime permission request. The clients are reached through the shadow of the current
 * WebView, and they call back into the activity as they do in the app.
 */
package ru.evnoria.app

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.WindowInsets
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ShadowWebViewCompat

@RunWith(RobolectricTestRunner::class)
class ClientJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Shell.launch().get()
    /**
     * A getter, because a renderer crash replaces the WebView at child 0.
     */
    private val web get() = Shell.webView(activity)

    /**
     * mainFrame decides whether an error counts as a failed page or only a failed subresource.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * Moves the main looper's clock on by ms, running every task that comes due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun loadFailureReloadsUnderTheOverlayAndACrashedRendererIsReplaced() {
        Shell.page(activity)
        idle(500)
        val client = shadowOf(web).webViewClient
        client.onReceivedError(web, request("https://web.talkhub.example/app.css", mainFrame = false), error)
        // An error for a subresource does not bring the overlay back.
        assertNull(Shell.overlay(activity))

        client.onPageStarted(web, AppOrigin.URL, null)
        client.onReceivedError(web, request(AppOrigin.URL), error)
        // The main-frame error came between start and finish, so this finish keeps the overlay.
        client.onPageFinished(web, AppOrigin.URL)
        idle(500)
        assertNotNull(Shell.overlay(activity))
        assertEquals(0, shadowOf(web).reloadInvocations)
        idle(5_000)
        // With RETRY_MS at 3000, no reload has run after 500 ms, and exactly one has run by 5500
        // ms.
        assertEquals(1, shadowOf(web).reloadInvocations)
        Shell.page(activity)
        idle(500)
        assertNull(Shell.overlay(activity))

        val dead = web
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells the WebView the app dealt with the lost renderer; the dead view is
        // destroyed and a new one takes the same clients and bridge listener and loads the app
        // under the overlay.
        assertTrue(client.onRenderProcessGone(dead, detail))
        assertTrue(shadowOf(dead).wasDestroyCalled())
        assertNotSame(dead, web)
        assertSame(client, shadowOf(web).webViewClient)
        assertSame(shadowOf(dead).webChromeClient, shadowOf(web).webChromeClient)
        assertNotNull(ShadowWebViewCompat.listeners[web])
        assertEquals(AppOrigin.URL, shadowOf(web).lastLoadedUrl)
        assertNotNull(Shell.overlay(activity))
    }

    @Test
    fun linksOfTheAppStayAndOthersOpenOutsideOrAreDropped() {
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://web.talkhub.example/chat/1")))
        for (url in listOf("https://example.org/a", "mailto:a@example.org")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(url), started.data)
        }
        for (url in listOf("javascript:alert(1)", "intent://x#Intent;scheme=https;end")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    /**
     * Records whether the page's capture request was granted, with which resources, or denied.
     */
    private class Permission(private val origin: String, private vararg val wanted: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    // Answers the app's last runtime permission request, granting only [allowed].
    private fun answerPermissions(vararg allowed: String) {
        // The shadow grant comes first so permission checks agree with the result delivered to the
        // activity.
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*allowed)
        activity.onRequestPermissionsResult(
            asked.requestCode,
            asked.requestedPermissions,
            asked.requestedPermissions.map { if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray(),
        )
    }

    @Test
    fun pageGetsOnlyTheCaptureThatThePhoneAllows() {
        VoiceService.start(activity, "room")
        // Cleared so that the next started service found below is the voice service starting again
        // after the grant.
        shadowOf(app).clearStartedServices()
        val chrome = shadowOf(web).webChromeClient
        val both = Permission(AppOrigin.URL, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(both)
        assertEquals(
            setOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet(),
        )
        assertNull(both.granted)
        answerPermissions(Manifest.permission.RECORD_AUDIO)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), both.granted)
        // The voice service picks its foreground type again.
        assertEquals(VoiceService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        VoiceService.stop(activity)

        val camera = Permission(AppOrigin.URL, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(camera)
        answerPermissions()
        assertTrue(camera.denied)

        val asked = shadowOf(activity).lastRequestedPermission
        val stranger = Permission("https://evil.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(stranger)
        assertTrue(stranger.denied)
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }

    private class Chooser(private vararg val accept: String) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
    }

    /**
     * Keeps each value the chooser hands back, null included, in order.
     */
    private class Files : ValueCallback<Array<Uri>> {
        var answers = mutableListOf<Array<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) { answers += value }
    }

    private fun installCamera() {
        // FileProvider keeps each authority's paths for the process, and each test has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val pm = shadowOf(app.packageManager)
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        // Registers one fake camera app for photo and video capture, so the chooser has captures
        // to offer.
        pm.addActivityIfNotPresent(camera)
        for (action in listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE)) {
            pm.addIntentFilterForActivity(camera, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    // Opens the file chooser as the page's file input does; returns the captures offered beside the picker.
    private fun choose(files: Files, vararg accept: String): Pair<Intent, List<Intent>> {
        shadowOf(web).webChromeClient.onShowFileChooser(web, files, Chooser(*accept))
        // The started chooser carries the plain picker, and its EXTRA_INITIAL_INTENTS hold the
        // offered captures.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val captures = started.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).orEmpty().map { it as Intent }
        return started to captures
    }

    @Test
    fun fileInputOffersTheCameraAndHandsBackWhatWasTakenOrPicked() {
        installCamera()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val files = Files()
        val (chooser, captures) = choose(files, "image/*")
        val photo = captures.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.action)
        @Suppress("DEPRECATION")
        val output = photo.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("ru.evnoria.app.camera", output.authority)
        // Plays the camera app writing the photo to the offered output file.
        File(File(app.cacheDir, "camera"), output.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(output), files.answers.single())

        val picked = Uri.parse("content://com.example.docs/1")
        val (second, _) = choose(files, "image/*")
        shadowOf(activity).receiveResult(second, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), files.answers[1])

        val (third, _) = choose(files, "image/*")
        shadowOf(activity).receiveResult(third, Activity.RESULT_CANCELED, null)
        assertNull(files.answers[2])
        // Every file left in the camera folder has content, so empty capture files are not kept.
        assertTrue(File(app.cacheDir, "camera").listFiles()!!.all { it.length() > 0 })
    }

    @Test
    fun withoutTheCameraPermissionThePickerOpensAlone() {
        installCamera()
        val files = Files()
        shadowOf(web).webChromeClient.onShowFileChooser(web, files, Chooser("image/*"))
        answerPermissions()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
    }

    @Test
    fun acceptTypesDecideWhichCapturesAreOffered() {
        installCamera()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val image = MediaStore.ACTION_IMAGE_CAPTURE
        val video = MediaStore.ACTION_VIDEO_CAPTURE
        // No types or an empty type offer both captures; a comma-separated string is split into
        // types; any type that is not image or video, or a bare extension such as .pdf, offers
        // none.
        val cases = mapOf(
            arrayOf<String>() to listOf(image, video),
            arrayOf("") to listOf(image, video),
            arrayOf("video/mp4") to listOf(video),
            arrayOf("image/png, video/*") to listOf(image, video),
            arrayOf("image/*", "application/pdf") to listOf(),
            arrayOf(".pdf") to listOf(),
        )
        for ((accept, offered) in cases) {
            val (_, captures) = choose(Files(), *accept)
            // The accept types, joined, name the case that failed.
            assertEquals(accept.joinToString(), offered, captures.map { it.action })
        }
    }

    @Test
    fun fullscreenVideoAndBack() {
        val video = View(activity)
        var hidden = false
        val chrome = shadowOf(web).webChromeClient
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertSame(activity.window.decorView, video.parent)
        assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, video.layoutParams.height)
        val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        assertEquals(0, activity.window.insetsController!!.requestedVisibleTypes and bars)

        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(video.parent)
        assertTrue(hidden)
        assertEquals(bars, activity.window.insetsController!!.requestedVisibleTypes and bars)
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
