/*
 * Keeps items created offline as one JSON file per item in a folder per server, so they can be
 * uploaded later. The add method checks the title and looks for duplicates among owned and already
 * pending items, then stamps the added date and writes the file. The sync method walks entries
 * without an error, marks each as attempted and uploads it through the caller's function. It then
 * deletes the file on success or stores the rejection message in it. Public methods are
 * synchronized on the store and read state fresh from disk through list.
 */
package com.collections.mobile.data

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

/**
 * Key under which uploadPendingItem adds the pending id to the item's custom values.
 */
const val OFFLINE_UPLOAD_ID_FIELD = "_CollectionsOfflineUploadId"

/**
 * Checks only the prefix given by add's default id, not the full pattern that file enforces.
 */
fun isPendingItem(id: String): Boolean = id.startsWith("pending-")

class OfflineItemStore(private val root: File) {
    // Files are sorted by name and then stably by addedDate, so equal dates keep name order. A
    // missing folder gives null from listFiles, which becomes an empty list, and any unreadable
    // file makes the whole call throw.
    @Synchronized fun list(server: String): List<PendingCollectionItem> = directory(server).listFiles { file -> file.extension == "json" }.orEmpty().sortedBy { it.name }.map { decode(JSONObject(it.readText())) }.sortedBy { it.item.addedDate }
    // A caller-given id must match the pattern in file, or the write throws after the duplicate
    // checks have passed.
    @Synchronized fun add(server: String, collection: CollectionDetails, item: NewCollectionItem, image: PreparedImage?, owned: List<CollectionItemDetails>, id: String = "pending-${UUID.randomUUID()}", attempted: Boolean = false): CollectionItemDetails {
        if (item.title.isBlank()) throw IllegalArgumentException("Enter a title.")
        // Pending duplicates are looked for only within the same collection.
        val entries = list(server).filter { it.collection.id == collection.id }
        CollectionItemMapping.ensureNoDuplicate(owned + entries.map { it.details() }, item)
        // The stored addedDate is the value that list later sorts by.
        val entry = PendingCollectionItem(id, collection, item.copy(addedDate = CollectionItemMapping.stampAddedDate(item.addedDate)), image, attempted)
        write(server, entry); return entry.details()
    }
    // Returns null when the id is unknown or belongs to another collection.
    @Synchronized fun get(server: String, collectionId: String, id: String): PendingCollectionItem? = list(server).firstOrNull { it.id == id && it.collection.id == collectionId }
    // The get call confirms that the entry belongs to collectionId before its file is removed.
    @Synchronized fun delete(server: String, collectionId: String, id: String) { get(server, collectionId, id) ?: throw IllegalArgumentException("Pending item not found."); if (!file(server, id).delete()) throw IllegalStateException("The pending item could not be removed.") }
    // Rewrites each failed entry without its error and keeps its attempted flag, so the next sync
    // includes it again.
    @Synchronized fun retry(server: String) { list(server).filter { it.error != null }.forEach { write(server, it.copy(error = null)) } }

    // Exceptions other than OfflineUploadRejected propagate and leave the current entry attempted
    // with no error, so a later sync tries it again.
    @Synchronized fun sync(server: String, upload: (PendingCollectionItem) -> CollectionItemDetails, onUploaded: (String, CollectionItemDetails) -> Unit, onRejected: (String) -> Unit, canContinue: () -> Boolean = { true }) {
        for (item in list(server).filter { it.error == null }) {
            if (!canContinue()) break
            // Marked as attempted before uploading so an interrupted upload can be detected later
            write(server, item.copy(attempted = true))
            // The upload function gets the entry as it was listed, so on a first try it still sees
            // attempted as false.
            val saved = try { upload(item) } catch (rejected: OfflineUploadRejected) {
                val message = "${item.item.title}: ${rejected.message} The item is still saved on this phone."
                // A rejected entry stays on disk with its error, and sync skips it until retry
                // clears that error.
                write(server, item.copy(attempted = true, error = message)); onRejected(message); continue
            }
            // If this delete fails, the exception is thrown before onUploaded, so the entry stays
            // attempted.
            if (!file(server, item.id).delete()) throw IllegalStateException("The uploaded item could not be cleared from the pending list.")
            onUploaded(item.id, saved)
        }
    }

    // Each server gets its own folder, named by the SHA-256 hex of its lower-cased address
    private fun directory(server: String): File {
        // Each of the 32 digest bytes becomes two hex digits, giving a 64-character folder name.
        val key = MessageDigest.getInstance("SHA-256").digest(server.lowercase().toByteArray()).joinToString("") { "%02x".format(it) }
        return File(root, key)
    }
    private fun file(server: String, id: String): File {
        // Only hex digits and hyphens are allowed, so the id cannot add path separators or dots.
        if (!Regex("pending-[a-f0-9-]{36}").matches(id)) throw IllegalArgumentException("Invalid pending item identifier.")
        return File(directory(server), "$id.json")
    }
    private fun write(server: String, entry: PendingCollectionItem) {
        val destination = file(server, entry.id)
        if (!destination.parentFile.isDirectory && !destination.parentFile.mkdirs()) throw IllegalStateException("Could not create pending storage.")
        // The temporary file is made in the same folder so that the move can be atomic.
        val temporary = File.createTempFile("pending-", ".tmp", destination.parentFile)
        // After a successful move the temporary path no longer exists, so the delete in finally
        // only clears leftovers from a failure.
        try {
            // Flushing to the device before the rename keeps a half-written file from replacing
            // the old one.
            FileOutputStream(temporary).use { stream -> stream.write(encode(entry).toString().toByteArray()); stream.fd.sync() }
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally { temporary.delete() }
    }
    private fun encode(entry: PendingCollectionItem): JSONObject = JSONObject().apply {
        // With org.json, putting a null error removes the key, and decode turns the missing key
        // back into null through optString and ifBlank.
        put("id", entry.id); put("attempted", entry.attempted); put("error", entry.error)
        put("collection", JSONObject().apply { put("id", entry.collection.id); put("name", entry.collection.name); put("type", entry.collection.type); put("icon", entry.collection.icon); put("accentColor", entry.collection.accentColor) })
        put("item", JSONObject().apply { val item = entry.item; put("title", item.title); put("itemCategory", item.itemCategory); put("creator", item.creator); put("year", item.year); put("genre", item.genre); put("actors", item.actors); put("imdbId", item.imdbId); put("runtimeMinutes", item.runtimeMinutes); put("rating", item.rating); put("seasons", item.seasons); put("totalEpisodes", item.totalEpisodes); put("network", item.network); put("addedDate", item.addedDate); put("location", item.location); put("description", item.description); put("notes", item.notes); put("isFavorite", item.isFavorite); put("isWatched", item.isWatched); put("removeImage", item.removeImage); put("customValues", JSONObject(item.customValues)) })
        // An entry without an image has no "image" key, which decode reads back as null.
        entry.image?.let { image -> put("image", JSONObject().apply { put("bytes", Base64.getEncoder().encodeToString(image.bytes)); put("fileName", image.fileName); put("width", image.width); put("height", image.height) }) }
    }
    private fun decode(json: JSONObject): PendingCollectionItem {
        val collection = json.getJSONObject("collection"); val item = json.getJSONObject("item"); val values = item.getJSONObject("customValues")
        // Collection fields that are not stored are rebuilt as 0 and an empty list, and a missing
        // required key makes getString or getBoolean throw.
        return PendingCollectionItem(json.getString("id"), CollectionDetails(collection.getString("id"), collection.getString("name"), collection.getString("type"), collection.getString("icon"), collection.getString("accentColor"), 0, emptyList()), NewCollectionItem(item.getString("title"), item.getString("itemCategory"), item.getString("creator"), item.getString("year"), item.getString("genre"), item.getString("actors"), item.getString("imdbId"), item.getString("runtimeMinutes"), item.getString("rating"), item.getString("seasons"), item.getString("totalEpisodes"), item.getString("network"), item.getString("addedDate"), item.getString("location"), item.getString("description"), item.getString("notes"), item.getBoolean("isFavorite"), item.getBoolean("isWatched"), item.getBoolean("removeImage"), values.keys().asSequence().associateWith(values::getString)), json.optJSONObject("image")?.let { image -> PreparedImage(Base64.getDecoder().decode(image.getString("bytes")), image.getString("fileName"), image.getInt("width"), image.getInt("height")) }, json.getBoolean("attempted"), json.optString("error").ifBlank { null })
    }
}

// An item already attempted may have reached the server; reuse it instead of creating a duplicate
fun uploadPendingItem(pending: PendingCollectionItem, findUploaded: () -> CollectionItemDetails?, create: (NewCollectionItem, PreparedImage?) -> CollectionItemDetails): CollectionItemDetails {
    // An attempted entry whose lookup returns null falls through to a new create.
    if (pending.attempted) findUploaded()?.let { return it }
    return create(pending.item.copy(customValues = pending.item.customValues + (OFFLINE_UPLOAD_ID_FIELD to pending.id)), pending.image)
}
