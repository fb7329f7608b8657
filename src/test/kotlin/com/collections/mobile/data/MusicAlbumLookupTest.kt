/*
 * Exercises MusicAlbumLookupClient with MusicLookupStandIn registered: a search by title and
 * artist, a search by barcode, and getMetadata on the chosen result. getMetadata adds the genre,
 * format, label and a Spotify album link. The cover URL it returns is then downloaded and decoded
 * to check the picture's width.
 */
package com.collections.mobile.data

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.lookups.MusicLookupStandIn

@RunWith(RobolectricTestRunner::class)
class MusicAlbumLookupTest {
    @Before
    fun standIn() = MusicLookupStandIn.register()

    @Test
    fun albumByTitleAndArtistWithDetailsCoverAndSpotifyLink() {
        val client = MusicAlbumLookupClient()
        // The title is passed in lower case with surrounding spaces, and the artist only as part
        // of the band's name, yet the search must still find the album.
        val results = client.search(" harbor lights ", "Tidewater")
        // The album sorts before the single; another artist's album of the same title is left out.
        assertEquals(listOf("Album", "Single"), results.map { it.releaseType })
        assertEquals("The Tidewater Band" to 2003, results[0].artist to results[0].year)

        val album = client.getMetadata(results[0])
        assertEquals("folk rock / americana", album.genre)
        assertEquals("CD" to "Northwind Records", album.format to album.label)
        // The first Spotify relation has ended; the next one is normalised.
        assertEquals("https://open.spotify.com/album/4aawyAB9vmqN3uQ7FjRGTy", album.spotifyAlbumUrl)
        val cover = ImageIO.read(ByteArrayInputStream(client.downloadImage(album.imageUrl)))
        assertEquals(500, cover.width)
    }

    @Test
    fun albumByBarcodeWithReleaseDetails() {
        val client = MusicAlbumLookupClient()
        // A barcode search must return exactly one release, which single() enforces.
        val result = client.searchByBarcode("871234567894").single()
        assertEquals("Paper Moons" to "Ada Quell & The Lanterns", result.title to result.artist)

        val album = client.getMetadata(result)
        assertEquals("2028a670-3e29-412b-9095-5031fc77afbc", album.id)
        // A release with no Spotify relation yields an empty string for spotifyAlbumUrl, not null.
        assertEquals(listOf("indie pop", "Cassette", "Lantern House", ""), listOf(album.genre, album.format, album.label, album.spotifyAlbumUrl))

        // A second barcode leads to a vinyl release whose format keeps the inch mark; its Spotify
        // link matches the album from the first test.
        val vinyl = client.getMetadata(client.searchByBarcode("5012345678917").single())
        assertEquals(2015 to "12\" Vinyl", vinyl.year to vinyl.format)
        assertEquals("https://open.spotify.com/album/4aawyAB9vmqN3uQ7FjRGTy", vinyl.spotifyAlbumUrl)
    }
}
