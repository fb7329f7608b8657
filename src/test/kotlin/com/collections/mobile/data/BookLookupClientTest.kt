package com.collections.mobile.data

import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.books.BookLookupStandIn

// Through the real https URLs, answered by the stand-in (stubs/lookups/books).
@RunWith(RobolectricTestRunner::class)
class BookLookupClientTest {
    @Before
    fun startStandIn() = BookLookupStandIn.start()

    @Test
    fun searchesByTitleAndAuthorInEveryCatalogue() = runBlocking {
        // The author is lower case here and capitalised in the metadata test, and both calls
        // expect the same two results.
        val results = BookLookupClient({ "dut" }).search("Dune", "herbert")
        // The order is fixed: the language catalogue result comes first and Open Library second.
        assertEquals(listOf("BoekenBase · Dutch", "Open Library"), results.map { it.source })
        assertEquals(listOf("9789024500017", "9780441013593"), results.map { it.isbn })
        assertEquals("https://covers.openlibrary.org/b/id/4101-M.jpg?default=false", results[1].imageUrl)
    }

    @Test
    fun searchesByIsbnWithHyphensAndCheckDigitX() = runBlocking {
        val client = BookLookupClient({ "dut" })
        // Hyphens are dropped and a lower-case check digit comes back upper case: 0-441-01304-x is
        // stored as 044101304X.
        assertEquals(listOf("Dune"), client.searchByIsbn("0-441-01304-x").map { it.title })
        assertEquals("044101304X", client.searchByIsbn("0-441-01304-x").single().isbn)
        // A 13-digit ISBN is looked up as well, and this one is found only in the Dutch catalogue.
        assertEquals(listOf("BoekenBase · Dutch"), client.searchByIsbn("978-90-445-1234-2").map { it.source })
        // Neither 10 nor 13 characters: no lookup at all.
        assertEquals(emptyList<BookSearchResult>(), client.searchByIsbn("978-0-441"))
    }

    @Test
    fun detailsCarryTheCoverOfEitherCatalogue() = runBlocking {
        val client = BookLookupClient({ "dut" })
        // The destructuring only works because search returns exactly these two results, in
        // catalogue order.
        val (boekenBase, openLibrary) = client.search("Dune", "Herbert")

        val dutch = client.getMetadata(boekenBase)
        assertEquals("Op de woestijnplaneet Arrakis groeit Paul Atreides op tot leider.", dutch.description)
        assertEquals("Luitingh-Sijthoff", dutch.publisher)
        assertEquals(688, dutch.pages)
        assertEquals("Dutch", dutch.language)
        // Decoding the downloaded bytes proves a real image arrives. The two catalogues serve
        // covers of different widths, 200 and 180.
        assertEquals(200, ImageIO.read(client.downloadImage(dutch.imageUrl).inputStream()).width)

        val english = client.getMetadata(openLibrary)
        assertTrue(english.description.startsWith("Set on the desert planet Arrakis"))
        assertEquals("Science fiction / Desert planets / Ecology", english.subjects)
        assertEquals(180, ImageIO.read(client.downloadImage(english.imageUrl).inputStream()).width)
    }

    @Test
    fun searchesInTheChosenLanguage() = runBlocking {
        // DEFAULT_CODE gives the Dutch catalogue, and the upper-case "GER" still selects German.
        // An empty title searches by author alone.
        assertEquals(
            listOf("De gedaanteverwisseling" to "BoekenBase · Dutch"),
            BookLookupClient({ BookLookupLanguages.DEFAULT_CODE }).search("", "Kafka").map { it.title to it.source },
        )
        assertEquals(
            listOf("Die Verwandlung" to "BoekenBase · German"),
            BookLookupClient({ "GER" }).search("", "Kafka").map { it.title to it.source },
        )
    }
}
