/*
 * Stand-in for the app's backend, which is not part of this project: a small HTTP server on
 * 127.0.0.1 (JDK HttpServer) that serves the REST API, the live SSE stream, the week-demo API and
 * the media paths the app reads. State lives in memory, seeded from stubs/seed.json. The app is
 * pointed at it through the system property velvilin.backendUrl = StubBackend.url.
 */
package app.velvilin.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.Json

class StubBackend private constructor(private val server: HttpServer, private val pool: ExecutorService, val store: Store) {
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() {
        store.close()
        server.stop(0)
        pool.shutdownNow()
    }

    companion object {
        @JvmStatic @JvmOverloads
        fun start(port: Int = 0, seed: File = File(System.getProperty("velvilin.stubSeed") ?: "stubs/seed.json")): StubBackend {
            val store = Store(Json.parseToJsonElement(seed.readText()).jsonObject)
            val router = Router(store).apply {
                authRoutes()
                eventRoutes()
                clubRoutes()
                playerRoutes()
                gameRoutes()
                contentRoutes()
            }
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val pool = Executors.newCachedThreadPool { task -> Thread(task, "stub-backend").apply { isDaemon = true } }
            server.executor = pool
            server.createContext("/") { router.handle(it) }
            server.start()
            return StubBackend(server, pool, store)
        }
    }
}

/** Starts the stand-in on the given port (default 8080) and blocks. */
fun main(args: Array<String>) {
    val backend = StubBackend.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stub backend on ${backend.url}")
    Thread.currentThread().join()
}

/** An error answer: {"error": code} with the status. */
class Fail(val status: Int, val code: String) : RuntimeException(code)

class Reply(val status: Int, val type: String, val bytes: ByteArray)

/** One request: method, decoded path parameters, query, body, and the signed-in account. */
class Call(val ex: HttpExchange, val store: Store, val params: List<String>, val query: Map<String, String>) {
    val bytes: ByteArray by lazy { ex.requestBody.readBytes() }
    val body: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(bytes.toString(Charsets.UTF_8)).jsonObject }.getOrElse { JsonObject(emptyMap()) }
    }
    val token: String? get() = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
    val accountOrNull: Account? get() = token?.let { store.sessions[it] }?.let { store.accounts[it] }
    val account: Account get() = accountOrNull ?: throw Fail(401, "authentication_required")
    fun param(i: Int) = params[i]
    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }
    fun qi(name: String, default: Int) = q(name)?.toIntOrNull() ?: default
}

private class Route(val method: String, val pattern: List<String>, val locked: Boolean, val handler: Call.() -> Any?)

/** Method + path pattern ("*" matches one segment) -> handler. Handlers run under the store lock unless streaming. */
class Router(val store: Store) {
    private val routes = mutableListOf<Route>()

    fun get(path: String, handler: Call.() -> Any?) = add("GET", path, handler)
    fun post(path: String, handler: Call.() -> Any?) = add("POST", path, handler)
    fun put(path: String, handler: Call.() -> Any?) = add("PUT", path, handler)
    fun patch(path: String, handler: Call.() -> Any?) = add("PATCH", path, handler)
    fun delete(path: String, handler: Call.() -> Any?) = add("DELETE", path, handler)
    fun stream(path: String, handler: Call.() -> Any?) { routes += Route("GET", path.split('/'), false, handler) }
    private fun add(method: String, path: String, handler: Call.() -> Any?) { routes += Route(method, path.split('/'), true, handler) }

    fun handle(ex: HttpExchange) {
        val reply = try {
            val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override")?.uppercase() ?: ex.requestMethod.uppercase()
            val segments = ex.requestURI.rawPath.split('/')
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            val route = routes.filter { r ->
                r.method == method && r.pattern.size == segments.size &&
                    r.pattern.indices.all { (r.pattern[it] == "*" && segments[it].isNotEmpty()) || r.pattern[it] == segments[it] }
            }.minByOrNull { r -> r.pattern.count { it == "*" } } ?: throw Fail(404, "not_found")
            val params = route.pattern.indices.filter { route.pattern[it] == "*" }.map { decode(segments[it]) }
            val call = Call(ex, store, params, query)
            val result = if (route.locked) synchronized(store) { route.handler(call) } else route.handler(call)
            if (result == null && !route.locked) return
            toReply(result)
        } catch (fail: Fail) {
            jsonReply(obj("error" to fail.code), fail.status)
        } catch (error: Exception) {
            error.printStackTrace()
            jsonReply(obj("error" to "internal_error", "message" to error.toString()), 500)
        }
        if (System.getProperty("velvilin.stubLog") != null) System.err.println("stub ${ex.requestMethod} ${ex.requestURI} -> ${reply.status}")
        runCatching {
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            ex.responseBody.use { it.write(reply.bytes) }
        }
        ex.close()
    }

    private fun toReply(result: Any?): Reply = when (result) {
        is Reply -> result
        is JsonElement -> jsonReply(result)
        else -> jsonReply(obj())
    }

    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")
}

fun jsonReply(value: JsonElement, status: Int = 200) = Reply(status, "application/json; charset=utf-8", value.toString().toByteArray())
