// Stand-in for the web services the app calls (OAuth, census, instrument unlock, measuring server, reports,
// GDPR consent, app-update feed): one small JDK HttpServer on 127.0.0.1 at the port that the app's settings
// file names. Each area registers its own handlers with handle(); none of this runs in the app itself.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object WebStandIn {
    const val PORT = 18080
    const val BASE_URL = "http://127.0.0.1:$PORT"

    private var server: HttpServer? = null
    private val handlers = LinkedHashMap<String, (HttpExchange) -> Unit>()

    /** Starts the server once; later calls keep the running one. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
                createContext("/") { exchange -> dispatch(exchange) }
                start()
            }
        }
        return BASE_URL
    }

    /** Routes requests whose path starts with [prefix] to [handler]; the longest prefix wins. */
    @Synchronized
    fun handle(prefix: String, handler: (HttpExchange) -> Unit) {
        handlers[prefix] = handler
    }

    private fun dispatch(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val handler = synchronized(this) {
            handlers.entries.filter { path.startsWith(it.key) }.maxByOrNull { it.key.length }?.value
        }
        try {
            if (handler == null) respond(exchange, 404, "not found") else handler(exchange)
        } catch (e: Exception) {
            respond(exchange, 500, e.toString())
        } finally {
            exchange.close()
        }
    }

    fun body(exchange: HttpExchange): ByteArray = exchange.requestBody.readBytes()

    fun respond(exchange: HttpExchange, code: Int, body: String, type: String = "application/json") =
        respond(exchange, code, body.toByteArray(), type)

    fun respond(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }
}
