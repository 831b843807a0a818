/*
 * Stand-in for the update server: a small HTTP server on 127.0.0.1, on a free port, over a folder
 * of evnoria-android-*.apk files. GET /api/desktop-downloads names the newest of them,
 * GET /desktop-updates/<name> sends that file; anything else is 404.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateServer(private val folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** What the setting evnoria.api takes. */
    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val apks = folder.listFiles().orEmpty().filter { APK.matches(it.name) }
        val body = when {
            exchange.requestMethod != "GET" -> null
            path == "/api/desktop-downloads" ->
                apks.maxWithOrNull(compareBy(VERSIONS) { version(it.name) })
                    ?.let { "{\"android\":\"${it.name}\"}".toByteArray() } ?: "{}".toByteArray()
            path.startsWith("/desktop-updates/") ->
                apks.firstOrNull { it.name == path.removePrefix("/desktop-updates/") }?.readBytes()
            else -> null
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)

    private companion object {
        val APK = Regex("""evnoria-android-(\d+(?:\.\d+)*)\.apk""")

        fun version(name: String) = APK.matchEntire(name)!!.groupValues[1].split('.').map(String::toInt)

        val VERSIONS = Comparator<List<Int>> { a, b ->
            (0 until maxOf(a.size, b.size)).map { a.getOrElse(it) { 0 }.compareTo(b.getOrElse(it) { 0 }) }
                .firstOrNull { it != 0 } ?: 0
        }
    }
}
