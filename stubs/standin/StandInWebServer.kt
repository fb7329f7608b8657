// Stand-in for the public web services the app calls at fixed https URLs (lookups, update site).
// Not the real services: one HTTPS server on 127.0.0.1:443 answering by Host header. The JVM reaches it
// through jdk.net.hosts.file (every called host name mapped to 127.0.0.1) and a trust store holding the
// certificate that keytool makes at build time (see pom.xml, standin.hosts and surefire's argLine).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInWebServer {
    private val handlers = ConcurrentHashMap<String, (HttpExchange) -> Unit>()
    private var server: HttpsServer? = null

    /** Answers requests for [host] with [handler]; starts the server on first use. */
    @Synchronized
    fun register(host: String, handler: (HttpExchange) -> Unit) {
        handlers[host] = handler
        if (server == null) server = start()
    }

    private fun start(): HttpsServer {
        val password = "changeit".toCharArray()
        val keystore = File(System.getProperty("standin.keystore", "target/tls/standin.p12"))
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        // The first provider, not SunJSSE: under Robolectric Conscrypt comes first and SunJSSE fails there.
        val context = SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange ->
                val host = exchange.requestHeaders.getFirst("Host")?.substringBefore(':').orEmpty()
                try {
                    handlers[host]?.invoke(exchange) ?: exchange.respond(404, "text/plain", "no stand-in for $host".toByteArray())
                } catch (error: Exception) {
                    exchange.respond(500, "text/plain", error.toString().toByteArray())
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }
}

fun HttpExchange.respond(status: Int, contentType: String, body: ByteArray) {
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.use { it.write(body) }
}
