package ru.evnoria.app.ui.shell

import android.content.Context
import android.widget.Toast
import ru.evnoria.app.R
import ru.evnoria.app.data.download.DownloadRepository

/**
 * Forwards the page's `saveStart`/`saveChunk`/`saveEnd`/`saveAbort` bridge messages to
 * the [DownloadRepository] and surfaces a completed save as a toast.
 */
internal class Downloads(
    private val context: Context,
    private val repository: DownloadRepository,
) {
    /**
     * Each step reports its outcome through reply, which the bridge turns into a saveAck.
     */
    fun start(id: Int, name: String, mime: String, reply: (ok: Boolean) -> Unit) =
        repository.start(id, name, mime, reply)

    fun chunk(id: Int, base64: String, reply: (ok: Boolean) -> Unit) =
        repository.chunk(id, base64, reply)

    /**
     * The toast callback receives the saved file's display name. When it runs is up to the
     * repository.
     */
    fun end(id: Int, reply: (ok: Boolean) -> Unit) =
        repository.end(id, { displayName ->
            Toast.makeText(context, context.getString(R.string.download_saved, displayName), Toast.LENGTH_SHORT).show()
        }, reply)

    fun abort(id: Int) = repository.abort(id)

    /** Aborts every in-flight save. */
    fun abortAll() = repository.abortAll()
}
