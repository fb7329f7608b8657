// Stand-in for the app's update site (www.updates-site.example and updates-site.example), not the real site:
// on the shared StandInWebServer it serves /apps/, a page linking one APK per line of releases.txt beside this
// file, and /apps/<product>-<version>-<edition>.apk, a small zip naming that release. These are no real signed
// APKs, so PackageManager (under Robolectric) cannot read an identity from them.
package updatesite

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import standin.StandInWebServer
import standin.respond

/**
 * Serves the listed releases under both host names and re-reads releases.txt on every request. A
 * release naming a site is served only by that host, and each APK is a zip holding just
 * release.txt, which names the product, version and edition.
 */
object UpdateSiteStandIn {
    private class Release(val version: String, val edition: String, val site: String?)

    /** Serves the releases of [product] (the app's name, as in its APK file names). */
    fun start(product: String) {
        for (host in listOf("www.updates-site.example", "updates-site.example")) {
            StandInWebServer.register(host) { exchange -> answer(exchange, host, product) }
        }
    }

    private fun releases() = File("stubs/updatesite/releases.txt").readLines()
        .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        .map { line -> line.split(Regex("\\s+")).let { Release(it[0], it[1], it.getOrNull(2)) } }

    private fun answer(exchange: HttpExchange, host: String, product: String) {
        val path = exchange.requestURI.path
        if (path == "/apps/" || path == "/apps") {
            val links = releases().joinToString("\n") { release ->
                val name = "$product-${release.version}-${release.edition}.apk"
                "<li><a href=\"${release.site.orEmpty()}/apps/$name\">$name</a></li>"
            }
            return exchange.respond(200, "text/html; charset=utf-8", "<html><body><ul>\n$links\n</ul></body></html>".toByteArray())
        }
        val release = releases().firstOrNull { release ->
            path == "/apps/$product-${release.version}-${release.edition}.apk" &&
                (release.site == null || release.site == "https://$host")
        } ?: return exchange.respond(404, "text/plain", "not found".toByteArray())
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("release.txt"))
            it.write("$product ${release.version} ${release.edition}\n".toByteArray())
        }
        exchange.respond(200, "application/vnd.android.package-archive", zip.toByteArray())
    }
}
