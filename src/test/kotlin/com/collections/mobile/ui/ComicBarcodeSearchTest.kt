/*
 * Tests the plain functions behind the comic barcode scan and the marketplace search. They cover
 * building a lookup code from a scan, the search URLs, merging result rows and picking links from
 * a search page.
 */
package com.collections.mobile.ui

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The comic scan and the LastDodo search's own parsing (its WebView does not load under Robolectric).
@RunWith(RobolectricTestRunner::class)
class ComicBarcodeSearchTest {
    /**
     * Only rows with a collection get a cover; the other positional fields stay empty.
     */
    private fun result(detail: String, title: String, collection: String = "", price: String = "", catalogue: String = "") =
        LastDodoSearchResult(detail, catalogue, title, collection, "", "", if (collection.isBlank()) "" else "cover", "", price)

    @Test
    fun scannedSeriesBarcodeKeepsItsSupplementAndNamesTheIssue() {
        // A 12-digit code scanned with a five-digit supplement yields both joined into one
        // 17-digit code, and the supplement gives issue 12.
        val code = comicBarcodeFromScan("759606012343", "759606012343 01211")
        assertEquals("75960601234301211", code)
        assertEquals("12", comicLookupIssue(code!!, ""))
        // Searches run for the full code first and then the base code, each in areas and then in
        // the marketplace.
        assertEquals(
            listOf("75960601234301211", "759606012343").flatMap { token ->
                listOf("areas", "marketplace").map { "https://www.lastdodo.com/en/$it/search?q=$token" }
            },
            lastDodoBarcodeSearchUrls(code),
        )
        // Dashes are dropped from a 13-digit code. The same code with its last digit changed is
        // refused with null.
        assertEquals("9780441013593", comicBarcodeFromScan("978-0441013593", "978-0441013593"))
        assertNull(comicBarcodeFromScan("9780441013594", "9780441013594"))
    }

    @Test
    fun searchResultsMergeByCatalogueItemWithTheAverageOfTheirOffers() {
        val item = "https://www.lastdodo.com/en/items/1001-asterix-12"
        // The two shop offers point at the catalogue item through their catalogue field and fold
        // into it: (4,00 + 6,00) / 2 = 5.00, shown with a point. Asterix 12a is kept after it,
        // while issue 13 and the other series are dropped.
        val merged = mergeLastDodoSearchResults(
            listOf(
                result("https://www.lastdodo.com/en/shops/s1/items/5001-asterix-12", "Asterix 12", price = "€ 4,00", catalogue = item),
                result(item, "Asterix 12 (1969)", "Asterix"),
                result("https://www.lastdodo.com/en/shops/s2/items/5002-asterix-12", "Asterix 12", price = "€ 6,00", catalogue = item),
                result("https://www.lastdodo.com/en/items/1002-asterix-12a", "Asterix 12a", "Asterix"),
                result("https://www.lastdodo.com/en/items/1003-asterix-13", "Asterix 13", "Asterix"),
                result("https://www.lastdodo.com/en/items/1004-lucky-luke-12", "Lucky Luke 12", "Lucky Luke"),
            ),
            requestedSeries = "asterix",
            requestedIssue = "12",
        )
        assertEquals(listOf(item, "https://www.lastdodo.com/en/items/1002-asterix-12a"), merged.map { it.detailUrl })
        assertEquals("€ 5.00", merged[0].price)
        assertEquals("2 marketplace offers · average € 5.00", merged[0].offerDetails)
        assertEquals("12", merged[0].issueNumber)
    }

    @Test
    fun searchPagesFollowOnlyTheRequestedSeriesAreaAndTheNextPage() {
        val page = JSONObject()
            .put("areas", JSONArray(listOf(
                JSONObject().put("title", "Asterix").put("url", "https://www.lastdodo.com/en/areas/77-asterix"),
                JSONObject().put("title", "Obelix & Co").put("url", "https://www.lastdodo.com/en/areas/78-obelix"),
            )))
            .put("nextUrl", "https://evil.example/en/areas/search?q=asterix&page=2")
        // Only the area whose title matches the requested series, compared without regard to case,
        // is kept. The other area and the next-page link on a different host are left out.
        assertEquals(
            listOf("https://www.lastdodo.com/en/areas/77-asterix"),
            parseLastDodoSearchPageLinks(JSONObject.quote(page.toString()), "ASTERIX"),
        )
    }
}
