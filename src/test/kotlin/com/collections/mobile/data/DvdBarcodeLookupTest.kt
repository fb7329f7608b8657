/*
 * Checks the DVD barcode path. normalizeDvdBarcode trims and validates a code.
 * DvdBarcodeLookupClient turns a valid barcode into a title and then into movie matches, and
 * cleanDvdMovieTitle and parseDvdBarcodeTitles reduce raw listing text to search titles. The
 * client is given the IMDb client and a search lambda over MovieLookupClient, so the title found
 * for a barcode feeds the movie search.
 */
package com.collections.mobile.data

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.lookups.DvdLookupStandIn
import standin.lookups.MovieLookupStandIn

@RunWith(RobolectricTestRunner::class)
class DvdBarcodeLookupTest {
    private val imdb = ImdbLookupClient()
    private val movies = MovieLookupClient { MovieLookupSettings() }
    /**
     * The lambda calls MovieLookupClient.search with the two flags shown. The test only reads the
     * ids of the matches it returns.
     */
    private val client = DvdBarcodeLookupClient(imdb, { query -> movies.search(query, false, true) })

    @Test
    fun dvdBarcodeFindsItsMovie() {
        DvdLookupStandIn.register()
        MovieLookupStandIn.register()
        // Spaces are trimmed before the lookup. The result carries the clean barcode, the cleaned
        // title and the matched movie ids.
        val result = client.search(" 8712345678906 ")
        assertEquals("8712345678906" to "Starfall Harbor", result.barcode to result.title)
        assertEquals(listOf("tt0410001"), result.matches.map { it.id })
    }

    @Test
    fun barcodeCheckDigitsAndWrongBarcodes() {
        // Codes of 13, 12 and 8 digits pass, changed only by trimming.
        assertEquals(listOf("8712345678906", "041253000126", "96385074"),
            listOf(" 8712345678906 ", "041253000126", "96385074").map(::normalizeDvdBarcode))
        // Each of these is refused: a changed last digit, 10 digits, a letter O among the digits,
        // and 00000000. The first argument of assertNull is the failure message.
        listOf("8712345678907", "0412530001", "87123456789O6", "00000000").forEach { assertNull(it, normalizeDvdBarcode(it)) }
        // A wrong barcode is refused before any request is made.
        assertEquals(DvdBarcodeSearchResult("8712345678907", "", emptyList()), client.search("8712345678907"))
        // The music barcode search also returns nothing for a code containing letters.
        assertEquals(emptyList<AlbumSearchResult>(), MusicAlbumLookupClient().searchByBarcode("12ab5678"))
    }

    @Test
    fun dvdTitlesAreCleanedAndOnlyVideoCategoriesCount() {
        // Edition, format, region, year and condition text is dropped, and HTML entities such as
        // &amp; and &nbsp; are decoded. A plain title is left as it is.
        mapOf(
            "Starfall Harbor (Widescreen Edition) [DVD]" to "Starfall Harbor",
            "DVD - Starfall Harbor (2004) Region 2" to "Starfall Harbor",
            "Starfall Harbor, Very good DVD, Owen Hale" to "Starfall Harbor",
            "Tom &amp; Jerry&nbsp;(Director's Cut) Blu-ray" to "Tom & Jerry (Director's Cut)",
            "The Quiet Coast: Season One (3 Discs) - Blu-ray" to "The Quiet Coast: Season One",
            "My Pal" to "My Pal",
        ).forEach { (raw, clean) -> assertEquals(raw, clean, cleanDvdMovieTitle(raw)) }

        // Builds a listing item: the first title becomes the item title and the rest become offer
        // titles.
        fun item(category: String, vararg titles: String) = JSONObject().put("category", category).put("title", titles[0])
            .put("offers", JSONArray(titles.drop(1).map { JSONObject().put("title", it) }))
        val root = JSONObject().put("items", JSONArray(listOf(
            item("Electronics > Video Games", "Starfall Racer"),
            item("Media > DVDs & Videos", "Starfall [DVD]", "STARFALL (1987)", "Starfall Harbor"),
            item("", "Quiet Coast", "Fourth title"),
        )))
        // The video game item is skipped, while both the video category and the empty category
        // count. "Starfall [DVD]" and "STARFALL (1987)" both give one "Starfall", and the expected
        // list ends at three titles without "Fourth title".
        assertEquals(listOf("Starfall", "Starfall Harbor", "Quiet Coast"), parseDvdBarcodeTitles(root))
        assertTrue(isMovieCollection("dvd") && isMovieCollection("Movies"))
        assertFalse(isMovieCollection(""))
    }
}
