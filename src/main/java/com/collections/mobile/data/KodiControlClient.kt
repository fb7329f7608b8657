/*
 * Asks a Kodi player over HTTP to play one file by sending a JSON-RPC Player.Open request.
 * playFile builds the body and URL, adds Basic auth if credentials are set, then checks the HTTP
 * status, any JSON error object and the presence of a result. IOExceptions raised during the
 * request are rethrown with messages users can read.
 */
package com.collections.mobile.data

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class KodiControlClient(private val player: KodiRemotePlayer) {
    fun playFile(fileName: String) {
        val normalizedFileName = fileName.trim()
        // Whitespace-only names are rejected before any URL or connection is created.
        if (normalizedFileName.isBlank()) {
            throw IOException("This movie has no Location value.")
        }

        val payload = JSONObject().apply {
            put("jsonrpc", "2.0")
            put("id", "collections-play")
            put("method", "Player.Open")
            put(
                "params",
                JSONObject().put(
                    "item",
                    JSONObject().put("file", normalizedFileName)
                )
            )
        }
        // Encoded once so its byte count can fix the streaming length below.
        val body = payload.toString().toByteArray(Charsets.UTF_8)
        val hostname = player.hostname.normalizeHostname()
        val url = URL("http://$hostname:${player.port}/jsonrpc")
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 4_000
            connection.readTimeout = 10_000
            connection.doOutput = true
            // Fixed-length mode declares body.size up front, so exactly these bytes must be
            // written.
            connection.setFixedLengthStreamingMode(body.size)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Auth is sent only when either credential is non-blank; NO_WRAP keeps the Base64
            // value on one header line.
            if (player.username.isNotBlank() || player.password.isNotBlank()) {
                val credentials = "${player.username}:${player.password}".toByteArray(Charsets.UTF_8)
                connection.setRequestProperty(
                    "Authorization",
                    "Basic ${Base64.encodeToString(credentials, Base64.NO_WRAP)}"
                )
            }

            connection.outputStream.use { output -> output.write(body) }
            val code = connection.responseCode
            // Non-2xx replies are read from the error stream, which may be null and then yields an
            // empty string.
            val response = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                .orEmpty()
            if (code !in 200..299) {
                val message = if (code == 401) {
                    "Kodi rejected the username or password."
                } else {
                    "Kodi returned HTTP $code."
                }
                throw IOException(message)
            }
            // An empty or non-object body fails here and becomes an invalid-response error.
            val responseJson = runCatching { JSONObject(response) }
                .getOrElse { throw IOException("Kodi returned an invalid response.") }
            val error = responseJson.optJSONObject("error")
            if (error != null) {
                throw IOException(error.optString("message").ifBlank { "Kodi could not play this file." })
            }
            // A reply with neither error nor result counts as unconfirmed playback.
            if (!responseJson.has("result")) {
                throw IOException("Kodi did not confirm playback.")
            }
        } catch (error: IOException) {
            val detail = error.message.orEmpty()
            throw IOException(
                if (detail.startsWith("Kodi")) {
                    detail
                } else {
                    "Could not connect to ${player.name} at $hostname:${player.port}. $detail"
                },
                error
            )
        } finally {
            // Runs on success and failure alike, so no connection is left open.
            connection.disconnect()
        }
    }

    // Strips scheme and path; wraps bare IPv6 addresses in brackets.
    private fun String.normalizeHostname(): String {
        val cleaned = trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore('/')
        // "::1" has two colons and becomes "[::1]", while "host:8080" has one and stays as it is.
        return if (':' in cleaned && cleaned.count { it == ':' } > 1 && !cleaned.startsWith("[")) {
            "[$cleaned]"
        } else {
            cleaned
        }
    }
}
