/*
 * Drives CollectionApiClient over HTTP against a CollectionServiceStandIn on a local port, with a
 * file-based CollectionCache and an OfflineItemStore under the app's files directory. Clients
 * built by the helper share the one service and offline queue but can use separate cache
 * directories. A second client therefore proves that data came from the service and not from a
 * cache. Stopping and restarting the service mid-test covers the offline path: items created while
 * it is down are queued locally under a pending id, and syncPendingItems uploads them later. The
 * service is closed after every test.
 */
package com.collections.mobile.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import collectionservice.CollectionServiceStandIn
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// REMOTE mode sits behind the trial wall in the app, so these start at the client, against the stand-in service.
@RunWith(RobolectricTestRunner::class)
class CollectionApiClientTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val service = CollectionServiceStandIn()
    /**
     * One offline queue object is shared by every client the helper builds in a test.
     */
    private val offline = OfflineItemStore(File(context.filesDir, "pending-remote-items"))

    /**
     * The directory name separates caches: client() and client("b") talk to the same service but
     * keep their own cached data.
     */
    private fun client(cache: String = "a") =
        CollectionApiClient(ServerSettings("127.0.0.1", service.port), CollectionCache.createForTesting(File(context.filesDir, cache)), offlineItems = offline)

    /**
     * A 900×600 JPEG, encoded once and reused as the picture for uploads and queued items.
     */
    private val cover = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(900, 600, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    @After
    fun stop() = service.close()

    @Test
    fun createsListsAndUploadsAnItemWithAPicture() {
        val client = client()
        // A fresh service starts with no collections. isConnected is checked only after a request
        // has gone through.
        assertEquals(emptyList<CollectionSummary>(), client.getCollections())
        assertTrue(client.isConnected)
        val movies = client.createCollection(NewCollectionDefinition("Movies", "Movies", listOf(CollectionFieldDefinition("Studio", 30, false)), listOf("Drama")))
        val saved = client.createItem(movies.id, NewCollectionItem("Heat", creator = "Michael Mann", year = "1995", imdbId = "https://imdb.com/title/TT0113277/",
            customValues = mapOf("Studio" to "Warner")), PreparedImage(cover, "image.jpg", 900, 600))
        assertEquals(listOf("Movies" to 1), client.getCollections().map { it.name to it.itemCount })
        assertEquals(listOf("Studio"), client.getCollection(movies.id).fields.map { it.name })

        // A new cache directory, so the item and its image below must be fetched from the service.
        val fresh = client("b")
        val item = fresh.getItem(movies.id, saved.id)
        // The IMDb link given on create, a full title URL with upper-case TT, comes back as the
        // bare lower-case id tt0113277. It is also copied into an IMDb custom value. The offline
        // upload id field is left out of the comparison.
        assertEquals("tt0113277" to mapOf("Studio" to "Warner", "IMDb" to "tt0113277"), item.editValues.imdbId to item.editValues.customValues.minus(OFFLINE_UPLOAD_ID_FIELD))
        assertEquals(listOf("Heat"), fresh.getItems(movies.id).map { it.title })
        // Fetched from the service and kept as a cache thumbnail.
        assertEquals(480, ImageIO.read(fresh.getImage(item.imageUrl!!)!!.inputStream()).width)
        assertTrue(fresh.hasCachedThumbnail(item.imageUrl!!))

        // Passing removeImage with a null picture clears the image, and isFavorite from the same
        // update shows on the result.
        val edited = fresh.updateItem(movies.id, saved.id, NewCollectionItem("Heat", year = "1995", removeImage = true, isFavorite = true), null)
        assertEquals(null to true, edited.imageUrl to edited.isFavorite)
        assertTrue(fresh.setItemWatched(movies.id, saved.id, true).isWatched)
        // The statistics already count the watched mark set one call earlier.
        assertEquals(1, fresh.getStatistics().collections.single().watchedCount)
        fresh.deleteItem(movies.id, saved.id)
        assertEquals(emptyList<CollectionItemSummary>(), fresh.getItems(movies.id))
        fresh.deleteCollection(movies.id)
        assertEquals(emptyList<CollectionSummary>(), fresh.getCollections())
    }

    @Test
    fun anItemAddedWhileTheServiceIsDownIsQueuedThenUploaded() {
        val client = client()
        val books = client.createCollection(NewCollectionDefinition("Books", "Books"))
        // Loaded while online, so the cache holds the collection and its items before the service
        // goes down.
        client.getCollection(books.id)
        client.getItems(books.id)
        service.stop()
        // With the service stopped, createItem does not throw. The item and its picture are queued
        // under a pending id.
        val pending = client.createItem(books.id, NewCollectionItem("Dune"), PreparedImage(cover, "image.jpg", 900, 600))
        assertFalse(client.isConnected)
        assertTrue(isPendingItem(pending.id))
        // The queued item already counts in the collection total.
        assertEquals(listOf("Books" to 1), client.getCollections().map { it.name to it.itemCount })
        // The queued picture is returned byte for byte, not as a thumbnail.
        assertArrayEquals(cover, client.getImage(pending.imageUrl!!))
        // The duplicate check ignores case and covers queued items: "dune" clashes with the
        // pending "Dune".
        assertThrows(IllegalArgumentException::class.java) { client.createItem(books.id, NewCollectionItem("dune"), null) }

        service.start()
        val uploaded = mutableListOf<String>()
        // The first callback receives the pending id and the uploaded details. The error callback
        // throws, so any failed upload fails the test.
        client.syncPendingItems({ id, details -> uploaded += "$id=${details.title}" }, { error -> throw AssertionError(error) })
        assertEquals(listOf("${pending.id}=Dune"), uploaded)
        assertEquals(emptyList<PendingCollectionItem>(), client.pendingItems())
        // After the sync, the item carries a service id instead of a pending one, and its picture
        // arrived.
        val onServer = client.getItems(books.id).single()
        assertFalse(isPendingItem(onServer.id))
        assertTrue(client.getImage(onServer.imageUrl!!)!!.isNotEmpty())
    }

    @Test
    fun anItemTheServiceRefusesStaysQueuedWithItsError() {
        val client = client()
        val books = client.createCollection(NewCollectionDefinition("Books", "Books"))
        client.getCollection(books.id)
        service.stop()
        client.createItem(books.id, NewCollectionItem("Dune"), null)
        service.start()
        // A second client deletes the collection on the service, so the queued item's target is
        // gone when the first client syncs.
        client("b").deleteCollection(books.id)
        val rejected = mutableListOf<String>()
        client.syncPendingItems({ _, _ -> throw AssertionError("uploaded") }, { rejected += it })
        // The error text joins the item title, the service's message and a note that the item
        // stays on the phone.
        assertEquals(listOf("Dune: Collection not found. The item is still saved on this phone."), rejected)
        // The same text is stored on the queued entry, which stays in the queue.
        assertEquals(listOf(rejected.single()), client.pendingItems().map { it.error })
        // retryPendingItems clears the stored error and leaves the item queued for the next sync.
        client.retryPendingItems()
        assertEquals(listOf(null), client.pendingItems().map { it.error })
    }

    @Test
    fun aServiceErrorIsShownAnUnreachableServiceServesTheCacheAndFullRefreshIsKept() {
        val client = client()
        // A blank name fails with an IOException that carries the readable message.
        val error = assertThrows(IOException::class.java) { client.createCollection(NewCollectionDefinition(" ", "Books")) }
        assertEquals("Enter a collection name.", error.message)
        client.createCollection(NewCollectionDefinition("Books", "Books"))
        assertEquals(listOf("Books"), client.getCollections().map { it.name })
        service.stop()
        // With the service down, collections still come from the cache and isConnected turns
        // false. Statistics have no cached fallback and throw.
        assertEquals(listOf("Books"), client.getCollections().map { it.name })
        assertFalse(client.isConnected)
        assertThrows(IOException::class.java) { client.getStatistics() }
        // Clients built on CollectionCache(context) share the app's real cache. A full-refresh
        // mark set through one client is therefore seen by the next.
        val kept = CollectionApiClient(ServerSettings("127.0.0.1", service.port), CollectionCache(context))
        // A cache that was never marked asks for a full details refresh.
        assertTrue(kept.shouldRefreshAllDetails())
        kept.markFullDetailsRefreshed()
        assertFalse(CollectionApiClient(ServerSettings("127.0.0.1", service.port), CollectionCache(context)).shouldRefreshAllDetails())
    }

    @Test
    fun aKodiImportRunsThroughTheServiceAndEpisodesCanBeMarkedWatched() {
        val client = client()
        val importId = client.startKodiImport(KodiDatabaseSettings("127.0.0.1", "kodi", "kodi"))
        val status = client.getKodiImportStatus(importId)
        // The status is read once, and the assertions expect the import already at 100 percent
        // with 4 items and 2 episodes added.
        assertEquals(listOf(100, 4, 2), listOf(status.percent, status.addedItems, status.addedEpisodes))
        val series = client.getCollections().single { it.type == "Series" }
        val firefly = client.getItems(series.id).single()
        val episode = client.getEpisodes(series.id, firefly.id).first { it.episodeNumber == 1 }
        assertTrue(client.setEpisodeWatched(series.id, firefly.id, episode.id, true).isWatched)
        // Running the same import again adds no items.
        assertEquals(0, client.getKodiImportStatus(client.startKodiImport(KodiDatabaseSettings("127.0.0.1", "kodi", "kodi"))).addedItems)
        // With a LocalCollectionStore passed in, the client refuses the Kodi import with an
        // IOException, even before any database settings are given.
        val local = CollectionApiClient(ServerSettings("127.0.0.1", service.port), CollectionCache.createForTesting(context.filesDir), LocalCollectionStore(context))
        assertThrows(IOException::class.java) { local.startKodiImport(KodiDatabaseSettings()) }
    }
}
