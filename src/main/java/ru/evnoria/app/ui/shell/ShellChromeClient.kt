/*
 * A WebChromeClient for one ComponentActivity that grants the page microphone and camera access,
 * runs the page's file picker with optional camera capture, and shows fullscreen custom views over
 * the window's decor view. Work that needs a runtime permission goes through withPermissions,
 * which either runs it at once or queues it until the permission dialog returns. A file request
 * stays in fileCallback until fileLauncher's result or a failed launch answers it. Fullscreen
 * state is set by onShowCustomView and cleared by onHideCustomView. Both launchers are registered
 * during construction, so the client must be built before the activity starts.
 */
package ru.evnoria.app.ui.shell

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import ru.evnoria.app.AppOrigin
import ru.evnoria.app.VoiceService

/**
 * Supplies what the page needs for media: microphone and camera permission
 * requests, the file picker with camera capture, and fullscreen video.
 */
internal class ShellChromeClient(
    private val activity: ComponentActivity,
) : WebChromeClient() {

    /**
     * Only one page request is held at a time; a newer one first answers the older one with null.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var fullscreenView: View? = null
    private var fullscreenCallback: CustomViewCallback? = null
    /**
     * Every queued continuation runs on any dialog result, whatever was granted, so each one
     * checks the grants again itself.
     */
    private val waitingForPermissions = mutableListOf<() -> Unit>()

    private val permissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The list is copied and cleared before anything runs, so a continuation that queues more
        // work is not run or wiped in the same pass.
        waitingForPermissions.toList().also { waitingForPermissions.clear() }.forEach { it() }
    }

    private val camera = CameraCapture(activity)

    private val fileLauncher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uris: Array<Uri>? = when {
                // An explicit selection wins over whatever was captured meanwhile.
                result.chosenFiles() != null -> {
                    // A picked file wins, so any pending capture is dropped.
                    camera.clear()
                    result.chosenFiles()
                }
                // A capture has no data, only the requested URI.
                result.resultCode == Activity.RESULT_OK -> camera.taken()?.let { arrayOf(it) }
                else -> {
                    camera.clear()
                    null
                }
            }
            fileCallback?.onReceiveValue(uris)
            fileCallback = null
        }

    val isFullscreen get() = fullscreenView != null

    override fun onPermissionRequest(request: PermissionRequest) {
        // Only audio and video capture are handled. The request is denied when the origin is not
        // the app's or when none of these resources remain.
        val wanted = request.resources.filter { it in CAPTURE_PERMISSIONS }
        if (!AppOrigin.contains(request.origin) || wanted.isEmpty()) return request.deny()
        // Audio capture also asks for notifications on Android 13 and later.
        val needsNotifications = PermissionRequest.RESOURCE_AUDIO_CAPTURE in wanted &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        // For example, audio plus video on Android 13 asks for RECORD_AUDIO, CAMERA and
        // POST_NOTIFICATIONS.
        val permissions = wanted.map { CAPTURE_PERMISSIONS.getValue(it) } +
            (if (needsNotifications) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList())
        withPermissions(permissions) {
            // Only resources whose permission the system actually granted are passed on. With
            // audio and video requested but only the microphone allowed, audio alone is granted.
            // The notification answer does not affect this.
            val granted = wanted.filter { isGranted(CAPTURE_PERMISSIONS.getValue(it)) }
            if (granted.isEmpty()) request.deny() else {
                request.grant(granted.toTypedArray())
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in granted) {
                    VoiceService.microphoneGranted(activity)
                }
            }
        }
    }

    /**
     * Asks for the notification permission on Android 13 and later.
     */
    fun requestNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        withPermissions(listOf(Manifest.permission.POST_NOTIFICATIONS)) { }
    }

    override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams,
    ): Boolean {
        // A chooser that is still open gets null before it is replaced, so its callback is never
        // left unanswered.
        fileCallback?.onReceiveValue(null)
        fileCallback = callback
        val types = params.acceptTypes
            .flatMap { it.split(',') }
            .map { it.trim().substringBefore('/') }
            .filter(String::isNotEmpty)
            .toSet()
        // && binds tighter than ||, so an empty filter always qualifies.
        val wantsImage = types.isEmpty() || (types - MEDIA_KINDS).isEmpty() && "image" in types
        val wantsVideo = types.isEmpty() || (types - MEDIA_KINDS).isEmpty() && "video" in types
        // An unfiltered picker or a pure image/video filter offers the camera.
        if (!wantsImage && !wantsVideo) {
            launchChooser(params, emptyList())
            return true
        }
        val permission = Manifest.permission.CAMERA
        withPermissions(listOf(permission)) {
            // If the camera is refused, the picker still opens, just without capture options.
            val captures = if (isGranted(permission)) {
                camera.intents(wantsImage, wantsVideo)
            } else {
                emptyList()
            }
            launchChooser(params, captures)
        }
        return true
    }

    private fun launchChooser(params: FileChooserParams, captures: List<Intent>) {
        // Does nothing if no request is pending.
        val callback = fileCallback ?: return
        var picker = params.createIntent()
        if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
            picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        if (captures.isNotEmpty()) {
            // The chooser lists the capture intents next to the picker.
            picker = Intent.createChooser(picker, null)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, captures.toTypedArray<Parcelable>())
        }
        try {
            fileLauncher.launch(picker)
        } catch (_: ActivityNotFoundException) {
            // The pending state is cleared before answering, so the page gets null exactly here.
            fileCallback = null
            camera.clear()
            callback.onReceiveValue(null)
        }
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // A second custom view while one is showing is dismissed at once.
        if (isFullscreen) return callback.onCustomViewHidden()
        fullscreenView = view
        fullscreenCallback = callback
        decor.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // A swipe brings the bars back only briefly.
        bars.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        bars.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onHideCustomView() {
        val view = fullscreenView ?: return
        decor.removeView(view)
        bars.show(WindowInsetsCompat.Type.systemBars())
        fullscreenView = null
        // The page is told only after the view is removed and the bars are restored.
        fullscreenCallback?.onCustomViewHidden()
        fullscreenCallback = null
    }

    private val decor get() = activity.window.decorView as ViewGroup

    private val bars
        get() = WindowCompat.getInsetsController(activity.window, activity.window.decorView)

    /**
     * Runs `then` synchronously when nothing is missing; otherwise it runs later from
     * permissionLauncher's result.
     */
    private fun withPermissions(permissions: List<String>, then: () -> Unit) =
        permissions.filterNot(::isGranted).let { missing ->
            if (missing.isEmpty()) {
                then()
            } else {
                waitingForPermissions += then
                permissionLauncher.launch(missing.toTypedArray())
            }
        }

    private fun isGranted(permission: String) =
        activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun ActivityResult.chosenFiles(): Array<Uri>? {
        val data = data
        return when {
            resultCode != Activity.RESULT_OK || data == null -> null
            // clipData is checked first because multi-select results arrive there.
            data.clipData != null -> Array(data.clipData!!.itemCount) { data.clipData!!.getItemAt(it).uri }
            data.data != null -> data.data?.let { arrayOf(it) }
            else -> null
        }
    }

    private companion object {
        val MEDIA_KINDS = setOf("image", "video")
        // Maps WebView resources to the Android permissions they need.
        val CAPTURE_PERMISSIONS = mapOf(
            PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO,
            PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA,
        )
    }
}
