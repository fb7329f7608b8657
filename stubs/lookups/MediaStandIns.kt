// Helpers of the music, movie/series and DVD lookup stand-ins (stubs/lookups/music, movies, dvd): their
// data files, query strings, JSON answers, redirects and the plain solid pictures they serve. Not part of the app.
package standin.lookups

import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import standin.respond

internal object MediaStandIns {
    /** A data file under stubs/lookups/, read from the project folder (the working directory of tests and start). */
    fun data(path: String): JSONObject = JSONObject(File("stubs/lookups/$path").readText())

    fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter(String::isNotEmpty).associate { part ->
            URLDecoder.decode(part.substringBefore('='), "UTF-8") to URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
        }

    fun json(exchange: HttpExchange, status: Int, body: Any) =
        exchange.respond(status, "application/json; charset=utf-8", body.toString().toByteArray())

    fun redirect(exchange: HttpExchange, status: Int, location: String) {
        exchange.responseHeaders.set("Location", location)
        exchange.respond(status, "text/plain", ByteArray(0))
    }

    fun jpeg(exchange: HttpExchange, color: String, width: Int, height: Int) {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = Color.decode(color); fillRect(0, 0, width, height); dispose() }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        exchange.respond(200, "image/jpeg", bytes)
    }

    fun objects(array: JSONArray?): List<JSONObject> = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

    fun strings(array: JSONArray?): List<String> = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }

    /** Every word of [query] starts a word of [text], ignoring case, as title suggestions match. */
    fun wordsMatch(text: String, query: String): Boolean {
        val words = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter(String::isNotEmpty)
        val wanted = query.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter(String::isNotEmpty)
        return wanted.isNotEmpty() && wanted.all { part -> words.any { it.startsWith(part) } }
    }
}
