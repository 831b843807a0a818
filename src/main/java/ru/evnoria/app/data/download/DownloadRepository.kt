/*
 * Writes a file into the shared Downloads collection through MediaStore, receiving it as base64
 * chunks tagged with a caller id. start inserts a pending record and opens its stream, chunk
 * appends decoded bytes, and end closes the stream and clears the pending flag. abort and abortAll
 * drop unfinished saves and delete their records. All work runs on one background thread, so the
 * saves map is touched serially, and results come back on the main thread.
 */
package ru.evnoria.app.data.download

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import java.io.OutputStream
import java.util.concurrent.Executors

/**
 * Сохраняет файл в общие «Загрузки», не требуя разрешений: MediaStore пишет
 * в свою (pending-)запись, а не в произвольный путь. Приём — чанками в base64.
 */
class DownloadRepository(private val context: Context) {

    private class Save(val uri: Uri, val out: OutputStream, val name: String)

    /**
     * Open saves keyed by the caller's id; read and changed only on the io thread.
     */
    private val saves = mutableMapOf<Int, Save>()
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun start(id: Int, name: String, mime: String, reply: (Boolean) -> Unit) = inBackground(reply) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, safeName(name))
            put(MediaStore.Downloads.MIME_TYPE, mime.ifBlank { "application/octet-stream" })
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // IS_PENDING 1 hides the half-written file from other apps until end sets it back to
            // 0.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return@inBackground false
        /**
         * If no stream opens, the record just inserted is deleted so no empty pending entry is
         * left.
         */
        val out = resolver.openOutputStream(uri) ?: run {
            resolver.delete(uri, null, null)
            return@inBackground false
        }
        saves[id] = Save(uri, out, safeName(name))
        true
    }

    fun chunk(id: Int, base64: String, reply: (Boolean) -> Unit) = inBackground(reply) {
        // An unknown id, including one already ended or discarded, reports false; a decode or
        // write error discards the whole save.
        val save = saves[id] ?: return@inBackground false
        try {
            save.out.write(Base64.decode(base64, Base64.DEFAULT))
            true
        } catch (e: Exception) {
            discard(id)
            false
        }
    }

    fun end(id: Int, onSaved: (String) -> Unit, reply: (Boolean) -> Unit) = inBackground(reply) {
        val save = saves.remove(id) ?: return@inBackground false
        try {
            save.out.close()
            context.contentResolver.update(
                save.uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) },
                null, null,
            )
            // onSaved receives the sanitised name, which may differ from the name the caller sent
            // to start.
            main.post { onSaved(save.name) }
            true
        } catch (e: Exception) {
            context.contentResolver.delete(save.uri, null, null)
            false
        }
    }

    fun abort(id: Int) = io.execute { discard(id) }

    fun abortAll() = io.execute { saves.keys.toList().forEach { discard(it) } }

    private fun discard(id: Int) {
        val save = saves.remove(id) ?: return
        // Недописанный файл удаляем вместе с его pending-записью.
        runCatching { save.out.close() }
        runCatching { context.contentResolver.delete(save.uri, null, null) }
    }

    private fun inBackground(reply: (Boolean) -> Unit, work: () -> Boolean) {
        io.execute {
            // Any exception from the work is reported as false, and reply always runs on the main
            // thread.
            val ok = try { work() } catch (e: Exception) { false }
            main.post { reply(ok) }
        }
    }

    /**
     * Example for safeName: "../a/b" becomes ".._a_b" after replacement, then "_a_b" once leading
     * dots are trimmed; a name of only dots or spaces ends up as "download".
     */
    private companion object {
        /** В имени файла могут быть слэши и управляющие символы — в имени записи MediaStore им не место. */
        fun safeName(name: String): String =
            name.replace(Regex("[/\\\\\u0000-\u001f]"), "_").trim().trimStart('.').take(120)
                .ifEmpty { "download" }
    }
}
