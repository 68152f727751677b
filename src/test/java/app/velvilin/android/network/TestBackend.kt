package app.velvilin.android.network

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

/**
 * A local HTTP backend for tests: answers every request with [reply] (path with query -> status to
 * body), records each request as "METHOD /path?query body" in [requests], and points the app at
 * itself through the velvilin.backendUrl property until closed.
 */
class TestBackend(@Volatile var reply: (String) -> Pair<Int, String>) : AutoCloseable {
    val requests = LinkedBlockingQueue<String>()
    val authorizations = LinkedBlockingQueue<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val target = exchange.requestURI.toString()
            val body = exchange.requestBody.readBytes().decodeToString()
            exchange.requestHeaders.getFirst("Authorization")?.let(authorizations::add)
            requests.add("${exchange.requestMethod} $target $body".trim())
            val (status, text) = reply(target)
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        System.setProperty("velvilin.backendUrl", url)
    }

    /** Stops answering (connections are refused) while the app still points here. */
    fun goOffline() = server.stop(0)

    override fun close() {
        System.clearProperty("velvilin.backendUrl")
        server.stop(0)
    }
}
