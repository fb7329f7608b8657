/*
 * Exercises LocalCollectionStore, the library kept on the phone. The tests cover collections with
 * fields and categories, the trial caps of three collections and 200 entries, item edits with
 * pictures, duplicate checks, statistics, backup and restore, and shares of chosen items.
 * Robolectric gives every test a fresh files directory, so each test starts with an empty library.
 * Building a second LocalCollectionStore(context) reads the same files back, which proves data
 * reached disk. Restores go into a separate trial store or into the app store itself, for a zip
 * built by hand in another backup layout.
 */
package com.collections.mobile.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The app's own trial store, LocalCollectionStore(context); a second library for restores is a trial store too.
@RunWith(RobolectricTestRunner::class)
class LocalCollectionStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = LocalCollectionStore(context)
    /**
     * Four bytes rather than a decodable image; the assertions expect the store to hand back
     * exactly the bytes it was given.
     */
    private val picture = PreparedImage(byteArrayOf(1, 2, 3, 4), "image.jpg", 2, 2)

    /**
     * A second trial store in its own directory, used as the target of a restore.
     */
    private fun freshStore() = LocalCollectionStore.createForTesting(File(context.filesDir, "other"), isTrial = true)

    @Test
    fun createsACollectionWithCustomFieldsAndCategories() {
        // The name has surrounding spaces, and the two custom fields differ only by case and
        // spacing.
        val created = store.createCollection(NewCollectionDefinition(
            " Films ", "DVD",
            listOf(CollectionFieldDefinition("Studio", 40, false), CollectionFieldDefinition(" studio ", 10, true)),
            listOf("Drama", " drama", "", "Kids"),
        ))
        // The DVD type puts a Barcode field first. The second Studio counts as a duplicate, and
        // the first spelling is kept.
        assertEquals(listOf("Barcode", "Studio"), created.fields.map { it.name })
        // Categories are trimmed, compared without case and blank ones dropped: "Drama", " drama",
        // "", "Kids" leave "Drama" and "Kids" in their first order.
        assertEquals(listOf("Drama", "Kids"), created.categories)
        assertEquals(listOf("Films" to 0), store.getCollections().map { it.name to it.itemCount })
        // A new instance reads an equal collection back, so the definition was written to disk.
        assertEquals(created, LocalCollectionStore(context).getCollection(created.id))
        // Names are unique without regard to case, even across different collection types.
        assertThrows(IllegalArgumentException::class.java) { store.createCollection(NewCollectionDefinition("FILMS", "Movies")) }
    }

    @Test
    fun theTrialRefusesAFourthCollectionAndThe201stEntry() {
        // Three collections fill the trial, and the fourth throws TrialLimitException with the
        // shared message.
        val first = store.createCollection(NewCollectionDefinition("Movies", "Movies"))
        store.createCollection(NewCollectionDefinition("Books", "Books"))
        store.createCollection(NewCollectionDefinition("Comics", "Comics"))
        val collection = assertThrows(TrialLimitException::class.java) { store.createCollection(NewCollectionDefinition("Music", "Music")) }
        assertEquals(TrialLimits.COLLECTION_MESSAGE, collection.message)
        // Exactly 200 entries are accepted and entry 201 is refused. The counts show nothing was
        // added past the cap and the refused collection was never created.
        repeat(200) { store.createItem(first.id, NewCollectionItem("Movie $it"), null) }
        val entry = assertThrows(TrialLimitException::class.java) { store.createItem(first.id, NewCollectionItem("Movie 200"), null) }
        assertEquals(TrialLimits.ENTRY_MESSAGE, entry.message)
        assertEquals(listOf(200, 0, 0), store.getCollections().map { it.itemCount })
    }

    @Test
    fun addsEditsMarksAndDeletesAnItem() {
        val movies = store.createCollection(NewCollectionDefinition("Movies", "Movies")).id
        // For the Movies type, the creator lands in a Director field.
        val added = store.createItem(movies, NewCollectionItem("Alien", creator = "Ridley Scott", year = "1979"), picture)
        assertArrayEquals(picture.bytes, store.getImage(added.imageUrl!!))
        assertEquals("Ridley Scott", added.fields["Director"])

        val newPicture = picture.copy(bytes = byteArrayOf(9, 9))
        // Only the date part of the stored added date is sent back with each update.
        val date = added.editValues.addedDate.substringBefore('T')
        val edited = store.updateItem(movies, added.id, NewCollectionItem("Alien", year = "1979", addedDate = date, isFavorite = true), newPicture)
        // The new picture replaces the old bytes under the item's image URL.
        assertArrayEquals(newPicture.bytes, store.getImage(edited.imageUrl!!))
        assertEquals(listOf(true), store.getItems(movies).map { it.isFavorite })
        // removeImage with a null picture clears imageUrl and deletes the stored file, so the old
        // URL now reads as null.
        val withoutPicture = store.updateItem(movies, added.id, NewCollectionItem("Alien", year = "1979", addedDate = date, removeImage = true), null)
        assertNull(withoutPicture.imageUrl)
        assertNull(store.getImage(edited.imageUrl!!))
        // Sending just the same day leaves the original full added date, time included, unchanged.
        assertEquals(added.editValues.addedDate, withoutPicture.editValues.addedDate)

        assertTrue(store.setItemWatched(movies, added.id, true).isWatched)
        // The watched mark is read back through a fresh instance, so it was saved.
        assertTrue(LocalCollectionStore(context).getItem(movies, added.id).isWatched)
        // Deletes return true when something was removed and false once the collection is already
        // gone.
        assertTrue(store.deleteItem(movies, added.id))
        assertEquals(emptyList<CollectionItemSummary>(), store.getItems(movies))
        assertTrue(store.deleteCollection(movies))
        assertEquals(emptyList<CollectionSummary>(), store.getCollections())
        assertFalse(store.deleteCollection(movies))
    }

    @Test
    fun duplicatesAreRefusedByIsbnAndByTitleCreatorAndYear() {
        val books = store.createCollection(NewCollectionDefinition("Books", "Books")).id
        store.createItem(books, NewCollectionItem("Dune", creator = "Frank Herbert", year = "1965", customValues = mapOf("ISBN" to "0-441-01304-X")), null)
        assertThrows(IllegalArgumentException::class.java) {
            // The ISBN match ignores hyphens and the case of the check digit, so a different title
            // is still refused.
            store.createItem(books, NewCollectionItem("Dune (reissue)", customValues = mapOf("ISBN" to "044101304x")), null)
        }
        assertThrows(IllegalArgumentException::class.java) {
            // Title, creator and year together are compared without regard to case.
            store.createItem(books, NewCollectionItem("dune", creator = "frank herbert", year = "1965"), null)
        }
        // A different year makes a new item, so the collection holds two.
        store.createItem(books, NewCollectionItem("Dune", creator = "Frank Herbert", year = "1984"), null)
        assertEquals(2, store.getItems(books).size)
    }

    @Test
    fun statisticsCountRuntimePagesWatchedAndTheOldestItem() {
        val movies = store.createCollection(NewCollectionDefinition("Movies", "Movies")).id
        val books = store.createCollection(NewCollectionDefinition("Books", "Books")).id
        store.createItem(movies, NewCollectionItem("Heat", year = "1995", runtimeMinutes = "170", isWatched = true), null)
        store.createItem(movies, NewCollectionItem("Alien", year = "1979", runtimeMinutes = "117"), null)
        // "1 200 pages" must count as 1200 pages, so the grouping space and the unit word do not
        // stop the number.
        store.createItem(books, NewCollectionItem("Dune", customValues = mapOf("Pages" to "1 200 pages")), null)
        // The statistics are not in creation order: Books comes before Movies.
        val (bookStats, movieStats) = store.getStatistics().collections
        assertEquals(listOf("Books", "Movies"), listOf(bookStats.name, movieStats.name))
        assertEquals(listOf(1200L, 0L), listOf(bookStats.totalPages, bookStats.totalMinutes))
        // Total minutes are 170 + 117 = 287. Only the first movie is watched, so watched minutes
        // are 170 and the watched count is 1.
        assertEquals(listOf(287L, 170L), listOf(movieStats.totalMinutes, movieStats.watchedMinutes))
        assertEquals(1, movieStats.watchedCount)
        // The oldest item is the one with the lowest year, 1979.
        assertEquals("Alien" to 1979, movieStats.oldestItemTitle to movieStats.oldestItemYear)
    }

    @Test
    fun aBackupRestoresTheSameLibraryInAFreshStore() {
        val movies = store.createCollection(NewCollectionDefinition("Movies", "Movies", categories = listOf("Drama"))).id
        val item = store.createItem(movies, NewCollectionItem("Heat", itemCategory = "Drama", year = "1995", customValues = mapOf("Studio" to "Warner")), picture)
        // The backup is written to memory, and the export's progress callback is ignored.
        val backup = ByteArrayOutputStream().also { store.exportBackup(it) { _, _ -> } }.toByteArray()

        val restored = freshStore()
        val progress = mutableListOf<Int>()
        // The callback gets a percent and a second value, and the last call must report 100.
        restored.importBackup(ByteArrayInputStream(backup)) { percent, _ -> progress += percent }
        assertEquals(100, progress.last())
        // Collection ids differ in the new store, so they are blanked before the summaries are
        // compared.
        assertEquals(store.getCollections().map { it.copy(id = "") }, restored.getCollections().map { it.copy(id = "") })
        val collection = restored.getCollections().single().id
        assertEquals(store.getCollection(movies).categories, restored.getCollection(collection).categories)
        val copy = restored.getItem(collection, restored.getItems(collection).single().id)
        // Edit values, fields and picture bytes all come across unchanged.
        assertEquals(item.editValues, copy.editValues)
        assertEquals(item.fields, copy.fields)
        assertArrayEquals(picture.bytes, restored.getImage(copy.imageUrl!!))
    }

    @Test
    fun aWindowsBackupImportsWithEpisodesAndPictures() {
        // A hand-built zip in another backup layout: capitalised JSON keys, a Windows image path,
        // and an image entry whose name uses a backslash.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { out ->
                fun entry(name: String, data: ByteArray) { out.putNextEntry(ZipEntry(name)); out.write(data); out.closeEntry() }
                entry("collection-definitions.json", JSONArray().put(JSONObject().put("Id", "d1").put("Name", "Series").put("Type", "Series")
                    .put("Fields", JSONArray().put(JSONObject().put("Name", "Studio").put("Length", 20)))).toString().toByteArray())
                // ImagePath is a full Windows path. The assertions expect the item's picture to be
                // the bytes of the Images entry for s1.
                entry("collection.json", JSONArray().put(JSONObject().put("Id", "s1").put("Title", "Firefly").put("Category", "Series")
                    .put("Year", 2002).put("ImagePath", "C:\\Collections\\Images\\s1.image").put("CustomValues", JSONObject().put("Studio", "FOX"))).toString().toByteArray())
                entry("episodes.json", JSONArray().put(JSONObject().put("Id", "e1").put("SeriesItemId", "s1").put("SeasonNumber", 1)
                    .put("EpisodeNumber", 1).put("Title", "Serenity").put("RuntimeMinutes", 86).put("AirDate", "2002-12-20T00:00:00")).toString().toByteArray())
                entry("Images\\s1.image", byteArrayOf(7, 7, 7))
            }
        }.toByteArray()
        store.importBackup(ByteArrayInputStream(zip)) { _, _ -> }
        val series = store.getCollections().single()
        assertEquals("Series" to 1, series.name to series.itemCount)
        // The item keeps the id s1 that it had in the backup.
        val item = store.getItem(series.id, "s1")
        assertEquals(mapOf("Studio" to "FOX"), item.editValues.customValues)
        assertArrayEquals(byteArrayOf(7, 7, 7), store.getImage(item.imageUrl!!))
        val episode = store.getEpisodes(series.id, "s1").single()
        // The episode's air date drops its time part: 2002-12-20T00:00:00 becomes 2002-12-20.
        assertEquals("Serenity" to "2002-12-20", episode.title to episode.airDate)
        assertTrue(store.setEpisodeWatched(series.id, "s1", episode.id, true).isWatched)
        // Marking the episode watched adds its 86 minutes to the watched minutes.
        assertEquals(86L, store.getStatistics().collections.single().watchedMinutes)
    }

    @Test
    fun aRestoreBeyondTheTrialLimitsLeavesTheLibraryAlone() {
        store.createCollection(NewCollectionDefinition("Mine", "Books"))
        // The backup alone holds four collections, one more than the trial allows.
        val definitions = JSONArray((1..4).map { JSONObject().put("Id", "c$it").put("Name", "C$it").put("Type", "Books") })
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { out ->
                out.putNextEntry(ZipEntry("collection-definitions.json")); out.write(definitions.toString().toByteArray())
                out.putNextEntry(ZipEntry("collection.json")); out.write("[]".toByteArray())
            }
        }.toByteArray()
        val error = assertThrows(TrialLimitException::class.java) { store.importBackup(ByteArrayInputStream(zip)) { _, _ -> } }
        assertEquals(TrialLimits.COLLECTION_MESSAGE, error.message)
        // A fresh instance still reads only the existing collection, so the refused restore
        // changed nothing on disk.
        assertEquals(listOf("Mine"), LocalCollectionStore(context).getCollections().map { it.name })
        val unrelated = ByteArrayOutputStream().also { ZipOutputStream(it).use { out -> out.putNextEntry(ZipEntry("notes.txt")) } }
        // A zip holding none of the backup's JSON entries fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { store.importBackup(ByteArrayInputStream(unrelated.toByteArray())) { _, _ -> } }
    }

    @Test
    fun aShareHoldsOnlyTheChosenItems() {
        val movies = store.createCollection(NewCollectionDefinition("Movies", "Movies")).id
        // Three items are created with pictures, and only the first two are chosen for the share.
        val chosen = listOf("Alien", "Heat", "Ran").map { store.createItem(movies, NewCollectionItem(it), picture) }.take(2)
        val file = File(context.cacheDir, "share.zip")
        file.outputStream().use {
            // The share covers the chosen ids of one collection and carries a sender profile and a
            // share name; context.cacheDir is passed in as well.
            store.exportRequestedShare(listOf(CollectionShareRequest(movies, chosen.map { it.id }.toSet())), context.cacheDir, it,
                SharingProfile("Sam"), "Two films") { _, _ -> }
        }
        // Reading the share back reports its name, the counts of items and pictures, and the
        // sender.
        val receipt = LocalCollectionStore.inspectCollectionShare(file, context.cacheDir) { _, _ -> }
        assertEquals(listOf("Two films", "2", "2", "Sam"), listOf(receipt.name, "${receipt.itemCount}", "${receipt.imageCount}", receipt.senderProfile.name))
        val titles = ZipInputStream(file.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.first { it.name == "collection.json" }
            JSONArray(zip.readBytes().decodeToString()).let { array -> (0 until array.length()).map { array.getJSONObject(it).getString("Title") } }
        }
        assertEquals(listOf("Alien", "Heat"), titles)
    }
}
