/*
 * Drives MovieLookupClient end to end with MovieLookupStandIn registered, once with the default
 * MovieLookupSettings and once with the TVDB provider and an API key. Each flow searches, picks a
 * result and passes it to getMetadata with the same series flag. The result object carries the
 * provider and ids that the metadata call needs. The last test checks that a rejected key surfaces
 * as a TvdbHttpError carrying the HTTP status.
 */
package com.collections.mobile.data

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.lookups.MovieLookupStandIn

@RunWith(RobolectricTestRunner::class)
class MovieLookupTest {
    /**
     * Runs before every test, so each test starts with MovieLookupStandIn registered.
     */
    @Before
    fun standIn() = MovieLookupStandIn.register()

    @Test
    fun movieAndSeriesThroughImdbCinemetaAndTvmaze() {
        // The client takes a settings supplier rather than a value; here it always yields the
        // defaults, with no provider or API key set.
        val client = MovieLookupClient { MovieLookupSettings() }
        val found = client.search("starfall", false)
        // Movies first; the series stays in the list outside series mode.
        assertEquals(listOf("Starfall Harbor", "Starfall", "Starfall Station"), found.map { it.title })
        val movie = client.getMetadata(found[0], false)
        assertEquals(listOf("tt0410001", "Drama / Adventure", "Owen Hale, Ruth Ide, Sam Kerr", "Lena Brook"),
            listOf(movie.id, movie.genre, movie.actors, movie.creator))
        assertEquals(Triple(2004, 118, 7.4), Triple(movie.year, movie.runtimeMinutes, movie.rating))
        // The poster is fetched through ImdbLookupClient and must decode as an image with a
        // positive width, which proves that image bytes came back and not just a URL.
        assertTrue(ImageIO.read(ByteArrayInputStream(ImdbLookupClient().downloadImage(movie.imageUrl))).width > 0)

        // With the series flag set the search must return exactly one hit, so single() fails the
        // test if series mode lets movies through.
        val series = client.getMetadata(client.search("quiet coast", true).single(), true)
        assertEquals(listOf("The Quiet Coast", "Ida Vos", "North Sea Broadcasting"), listOf(series.title, series.creator, series.network))
        assertEquals(listOf(2011, 3, 26, 45), listOf(series.year, series.seasons, series.totalEpisodes, series.runtimeMinutes))
    }

    @Test
    fun movieAndSeriesThroughTheTvdb() {
        val client = MovieLookupClient { MovieLookupSettings(MovieLookupProvider.TVDB, apiKey = "standin-tvdb-key") }
        // A title followed by a year in parentheses still resolves to a single TVDB result, and
        // that result carries both the provider's own id and the IMDb-style id.
        val result = client.search("Starfall Harbor (2004)", false).single()
        assertEquals(Triple(MovieLookupProvider.TVDB, "4101", "tt0410001"), Triple(result.provider, result.providerId, result.id))
        val movie = client.getMetadata(result, false)
        assertEquals("A lighthouse keeper finds a fallen star & a way home.", movie.description)
        assertEquals(listOf("Lena Brook", "Owen Hale, Ruth Ide, Sam Kerr"), listOf(movie.creator, movie.actors))

        val series = client.getMetadata(client.search("quiet coast", true).single(), true)
        assertEquals(listOf("tt1800003", "Ida Vos", "North Sea Broadcasting"), listOf(series.id, series.creator, series.network))
        // Specials and the DVD ordering do not count as seasons.
        assertEquals(3 to 45, series.seasons to series.runtimeMinutes)
    }

    @Test
    fun theTvdbRefusesAWrongKey() {
        val client = MovieLookupClient { MovieLookupSettings(MovieLookupProvider.TVDB, apiKey = "wrong-key") }
        // 401 is the HTTP Unauthorized status; TvdbHttpError exposes it in status, so a bad key
        // can be told apart from other failures.
        val error = assertThrows(TvdbHttpError::class.java) { client.search("quiet coast", true) }
        assertEquals(401, error.status)
    }
}
