package ru.evnoria.app.ui.shell

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/**
 * Builds camera capture intents whose output goes to a fileprovider file in the
 * `camera` directory of the cache.
 */
class CameraCapture(private val context: Context) {

    /**
     * Files handed to the camera by the last intents() call. Each is resolved by taken() or
     * dropped by clear().
     */
    private val pending = mutableListOf<File>()

    private fun dir(): File = File(context.cacheDir, "camera").apply { mkdirs() }

    /**
     * Camera capture intents for launching the system camera. Capture files older
     * than [KEEP_MS] are swept first; each intent gets a new file, passed to the
     * camera as a fileprovider URI via `EXTRA_OUTPUT`.
     */
    fun intents(photo: Boolean, video: Boolean): List<Intent> {
        // Drops empty files left by a launch that never reported back, before creating new ones.
        clear()
        // KEEP_MS is 86,400,000 ms (24 h). Files last modified before now minus that are deleted.
        // listFiles() returns null if the directory can't be listed, and then the sweep is
        // skipped.
        val cutoff = System.currentTimeMillis() - KEEP_MS
        dir().listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
        return listOfNotNull(
            if (photo) capture(MediaStore.ACTION_IMAGE_CAPTURE, "jpg") else null,
            if (video) capture(MediaStore.ACTION_VIDEO_CAPTURE, "mp4") else null,
        )
    }

    /**
     * The first pending file the camera wrote to (non-empty), as a fileprovider URI.
     * Every other pending file is deleted. Null if nothing was captured.
     */
    fun taken(): Uri? {
        // A zero-length file means the camera never wrote it. When both photo and video were
        // offered, the first one written wins.
        val file = pending.firstOrNull { it.length() > 0 }
        // Unlike clear(), this also deletes non-empty losers.
        pending.filter { it != file }.forEach { it.delete() }
        pending.clear()
        return file?.let(::uriFor)
    }

    /** Abandons a capture (canceled/failed): empty pending files are deleted. */
    fun clear() {
        pending.filter { it.length() == 0L }.forEach { it.delete() }
        pending.clear()
    }

    /**
     * A camera intent writing to a new fileprovider file. Null if no activity
     * handles [action]; otherwise the file is added to [pending].
     */
    private fun capture(action: String, extension: String): Intent? {
        val file = File(dir(), "capture-${System.currentTimeMillis()}.$extension")
        val uri = uriFor(file)
        val intent = Intent(action)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Attach the fileprovider URI as clip data so the grant flags set above apply to it.
        @Suppress("UseKtx", "NewApi")
        intent.clipData = ClipData.newRawUri(null, uri)
        // File() creates nothing on disk, so returning null here leaves no file behind.
        if (intent.resolveActivity(context.packageManager) == null) return null
        pending += file
        return intent
    }

    /**
     * Authority is the package name plus ".camera". getUriForFile throws IllegalArgumentException
     * for a file outside the provider's configured paths.
     */
    private fun uriFor(file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.camera", file)

    private companion object {
        /** How long a leftover capture file is kept; older ones are swept. */
        const val KEEP_MS = 24L * 60 * 60 * 1000
    }
}
