// Stand-in for Kodi's JSON-RPC endpoint (POST /jsonrpc), not Kodi itself: only Player.Open, on 127.0.0.1 at a
// free port. It checks HTTP Basic credentials when it has them, opens only the files listed in library.txt
// beside this file, and keeps what it was asked to play. The app reaches it through a player's host and port.
package kodi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Every method but Player.Open gets Method not found, while Kodi answers many others, such as
 * JSONRPC.Ping. A GET gets 405, though Kodi also takes a request passed in a GET query.
 */
class KodiStandIn(private val username: String? = null, private val password: String? = null) : Closeable {
    private val library = File("stubs/kodi/library.txt").readLines(Charsets.UTF_8)
        .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toSet()
    val played = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/jsonrpc") { exchange -> exchange.use { answer(it) } }
        start()
    }
    val port: Int get() = server.address.port

    private fun answer(exchange: HttpExchange) {
        if (username != null || password != null) {
            val expected = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray(Charsets.UTF_8))
            if (exchange.requestHeaders.getFirst("Authorization") != expected) {
                exchange.responseHeaders.set("WWW-Authenticate", "Basic realm=\"Kodi\"")
                return send(exchange, 401, "")
            }
        }
        if (exchange.requestMethod != "POST") return send(exchange, 405, "")
        val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val reply = JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"))
        val file = request.optJSONObject("params")?.optJSONObject("item")?.optString("file").orEmpty()
        when {
            request.optString("method") != "Player.Open" -> reply.put("error", error(-32601, "Method not found."))
            file.isEmpty() -> reply.put("error", error(-32602, "Invalid params."))
            file !in library -> reply.put("error", error(-32100, "Failed to execute method."))
            else -> {
                played.add(file)
                reply.put("result", "OK")
            }
        }
        send(exchange, 200, reply.toString())
    }

    private fun error(code: Int, message: String) = JSONObject().put("code", code).put("message", message)

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
