// Stand-in for UPCitemdb's free trial lookup (GET /prod/trial/lookup?upc=…). Not the real service: answers
// by searching stubs/lookups/dvd/upcitemdb.json for the EAN or UPC (leading zeros ignored).
package standin.lookups

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import standin.StandInWebServer

/**
 * Looks up codes in a fixed JSON file, matching EAN or UPC with leading zeros stripped, so 0012345
 * finds an item stored as 12345.
 */
object DvdLookupStandIn {
    private val items by lazy { MediaStandIns.objects(MediaStandIns.data("dvd/upcitemdb.json").getJSONArray("items")) }

    fun register() = StandInWebServer.register("api.upcitemdb.com", ::lookup)

    private fun lookup(exchange: HttpExchange) {
        val code = MediaStandIns.query(exchange)["upc"].orEmpty()
        if (exchange.requestURI.path != "/prod/trial/lookup" || code.isEmpty() || code.any { it !in '0'..'9' }) {
            return MediaStandIns.json(exchange, 400, JSONObject().put("code", "INVALID_UPC").put("message", "Not a valid UPC code."))
        }
        val found = items.filter { item -> listOf("ean", "upc").any { key -> item.optString(key).trimStart('0').let { it.isNotEmpty() && it == code.trimStart('0') } } }
        MediaStandIns.json(exchange, 200, JSONObject().put("code", "OK").put("total", found.size).put("offset", 0).put("items", JSONArray(found)))
    }
}
