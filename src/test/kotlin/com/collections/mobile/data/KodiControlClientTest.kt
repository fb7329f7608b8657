package com.collections.mobile.data

import java.io.IOException
import kodi.KodiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KodiControlClientTest {
    private val kodi = KodiStandIn("kodi", "secret")

    @After
    fun stop() = kodi.close()

    private fun client(password: String) =
        KodiControlClient(KodiRemotePlayer("den", "Den", "127.0.0.1", kodi.port, "kodi", password))

    @Test
    fun playsTheFileOnKodi() {
        // A non-ASCII name checks that the fixed body length counts UTF-8 bytes.
        client("secret").playFile("  smb://nas/movies/Amélie (2001).mkv ")
        // Surrounding spaces are trimmed before the path is sent.
        assertEquals(listOf("smb://nas/movies/Amélie (2001).mkv"), kodi.played)
    }

    @Test
    fun wrongPasswordGivesTheCredentialsMessage() {
        val error = assertThrows(IOException::class.java) { client("wrong").playFile("smb://nas/movies/Alien (1979).mkv") }
        assertEquals("Kodi rejected the username or password.", error.message)
        // An empty played list shows the request was refused before anything started.
        assertTrue(kodi.played.isEmpty())
    }

    @Test
    fun jsonRpcErrorIsReported() {
        val error = assertThrows(IOException::class.java) { client("secret").playFile("smb://nas/movies/Missing.mkv") }
        // Only the ending of the message is fixed, and it holds the JSON-RPC error text.
        assertTrue(error.message!!.endsWith("Failed to execute method."))
        assertTrue(kodi.played.isEmpty())
    }
}
