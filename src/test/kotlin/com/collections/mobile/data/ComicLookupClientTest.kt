package com.collections.mobile.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.comics.GcdStandIn

// Through the real https URLs of GCD, answered by the stand-in (stubs/lookups/comics).
@RunWith(RobolectricTestRunner::class)
class ComicLookupClientTest {
    /**
     * A var so a test can replace the settings; the provider lambda reads the current value again
     * for each search.
     */
    private var settings = GcdSettings()
    private val client = ComicLookupClient(credentialsProvider = { settings })

    @Before
    fun startStandIn() = GcdStandIn.start()

    @Test
    fun findsAnIssueWithItsDetailsAndCover() {
        // "Spider-Man 2099" also has an issue 1 but is another series.
        val result = client.search("Spider-Man", "1").single()
        assertEquals("Spider-Man" to "1", result.seriesTitle to result.issueNumber)
        assertEquals(1990, result.year)
        assertEquals("https://files2.comics.org/img/gcd/covers_by_id/0/w400/101.jpg", result.imageUrl)

        // The metadata carries the issue's GCD id, the same kind of id an OwnedComicIssue can
        // hold.
        val metadata = client.getMetadata(result)
        assertEquals("101", metadata.gcdIssueId)
        assertEquals("Marvel Comics", metadata.publisher)
        assertEquals("Todd McFarlane", metadata.writer)
        assertEquals("Todd McFarlane", metadata.artist)
        assertEquals("superhero, horror", metadata.genre)
        // Value and page count come back as text, while the year is a number.
        assertEquals("1.75 USD", metadata.value)
        assertEquals(1990, metadata.year)
        assertEquals("36", metadata.pages)
        assertEquals("English", metadata.language)
        assertEquals("Spider-Man hunts the Lizard through the sewers of New York.", metadata.description)
        assertEquals(200, ImageIO.read(client.downloadImage(metadata.imageUrl).inputStream()).width)
    }

    @Test
    fun missingIssuesAndBoughtMarksAreRemembered() {
        val directory = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "comic-issue-memory")
        // Issues 1, 2 and 5 are owned, and only issue 1 carries a year and a GCD id.
        val owned = listOf(OwnedComicIssue(1, 1990, gcdIssueId = "101"), OwnedComicIssue(2, null), OwnedComicIssue(5, null))
        // The key ties remembered data to the storage mode, the server settings and the third
        // argument, so other libraries do not share it.
        val library = comicIssueLibraryKey(StorageMode.LOCAL, ServerSettings(), "comics")

        // resolve runs the lambda only when nothing is remembered for this library and series.
        // Here it does, and calls the real lookup.
        val memory = ComicIssueMemoryStore(directory).resolve(library, "Spider-Man", owned) {
            client.findMissingIssues("Spider-Man", owned)
        }
        // Published issues run to 6. With 1, 2 and 5 owned, the missing ones are 3, 4 and 6, each
        // with its year, and 6 falls in 1991.
        assertEquals(6, memory.highestPublishedIssue)
        assertEquals(
            listOf(MissingComicIssueReference(3, 1990), MissingComicIssueReference(4, 1990), MissingComicIssueReference(6, 1991)),
            memory.missingIssues(owned),
        )
        // A separate store instance toggles the mark, so the bought issue must be written to the
        // directory.
        ComicIssueMemoryStore(directory).toggleBought(library, "Spider-Man", 4)

        // "spider man" finds what was stored under "Spider-Man", so series names are matched
        // loosely. The failing lambda proves no second lookup runs.
        val reloaded = ComicIssueMemoryStore(directory).resolve(library, "spider man", owned) { error("no second lookup") }
        assertEquals(setOf(4), reloaded.boughtIssues)
        // The years remembered per issue survive the reload unchanged.
        assertEquals(memory.years, reloaded.years)
    }

    @Test
    fun anExpiredSessionIsReported() {
        // Any cookie with a sessionid part counts as connected before a request is made. The
        // search then fails, and the message names the expired session.
        settings = GcdSettings(sessionCookie = "csrftoken=a1; sessionid=0000expired")
        assertTrue(settings.isConnected)
        val error = assertThrows(IOException::class.java) { client.search("Spider-Man", "2") }
        assertTrue(error.message!!.contains("session has expired"))

        settings = GcdSettings(sessionCookie = "csrftoken=a1; sessionid=7c1e4b2a9d")
        assertEquals(listOf("2"), client.search("Spider-Man", "2").map { it.issueNumber })
        // Without a sessionid part, the settings are not connected.
        assertFalse(GcdSettings(sessionCookie = "csrftoken=a1").isConnected)
    }
}
