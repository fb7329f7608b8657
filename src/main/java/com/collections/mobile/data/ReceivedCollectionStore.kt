/*
 * Keeps collections received from other devices under one root directory, each in a directory
 * named by a random UUID that holds a received.json metadata file and a snapshot read through
 * LocalCollectionStore. save checks the file's SHA-256, refuses a hash already recorded, unpacks
 * into a hidden ".incoming-" directory and renames it into place atomically. Every public method
 * except accept holds one lock, and that lock also guards the cache of opened snapshots.
 * deleteCollection changes files on disk and drops the matching cache entry.
 */
package com.collections.mobile.data

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ReceivedCollectionStore(private val root: File) {
    /**
     * Cached snapshot stores are keyed by transfer id and are used only under lock.
     * deleteCollection removes an entry after rewriting or moving that directory, so the next
     * snapshot call opens it again.
     */
    private val lock = Any(); private val snapshots = mutableMapOf<String, LocalCollectionStore>()

    fun removeAbandonedTransfers() {
        synchronized(lock) {
            root.listFiles()
                ?.filter {
                    // Both prefixes are stripped in turn, so one UUID check covers ".incoming-"
                    // and ".deleted-" names. Any other hidden entry is left alone.
                    val id = it.name.removePrefix(".incoming-").removePrefix(".deleted-")
                    (it.name.startsWith(".incoming-") || it.name.startsWith(".deleted-")) && id.isUuid()
                }
                ?.forEach {
                    // The entry's canonical path must sit directly under root, so an entry that
                    // resolves somewhere else fails here instead of being removed.
                    require(it.canonicalFile.parentFile == root.canonicalFile) { "Invalid transfer staging directory." }
                    CollectionTransferFiles.removeTree(it)
                }
        }
    }

    fun save(
        file: File,
        expectedName: String,
        expectedHash: String,
        onProgress: (percent: Int, detail: String) -> Unit = { _, _ -> },
    ): CollectionTransferReceipt = synchronized(lock) {
        root.mkdirs()
        onProgress(0, "Checking received file…")
        // Hashing fills the first tenth of the progress range. Half the file gives (5 * 10) / 10 =
        // 5. coerceAtLeast(1) keeps an empty file from dividing by zero.
        val actual = CollectionTransferProtocol.sha256(file) { copied, finalSize ->
            onProgress(
                ((copied * 10) / finalSize.coerceAtLeast(1)).toInt(),
                "Checking received file…",
            )
        }
        require(actual == expectedHash) { "The received data failed its integrity check." }
        // Only published directories are scanned, because names starting with a dot are skipped. A
        // directory without received.json does not count as a duplicate.
        root.listFiles()
            ?.filter { it.isDirectory && !it.name.startsWith('.') }
            ?.forEach { existing ->
                val metadata = File(existing, "received.json")
                if (metadata.isFile &&
                    JSONObject(metadata.readText()).optString("sha256") == expectedHash
                ) throw IllegalArgumentException(
                    "This shared collection has already been received. Open it in Other collections.",
                )
            }
        // The same fresh UUID names both the staging and the final directory, so later requireId
        // checks pass for it.
        val transferId = UUID.randomUUID().toString()
        val staging = File(root, ".incoming-$transferId")
        val target = File(root, transferId)
        return try {
            val preparedFromArchive =
                LocalCollectionStore.prepareReceivedShare(file, staging, onProgress)
            require(preparedFromArchive.name == expectedName) {
                "The received collection does not match the transfer information."
            }
            onProgress(99, "Saving received collections…")
            val metadata = JSONObject()
                .put("name", preparedFromArchive.name)
                .put("sha256", expectedHash)
                .put("receivedUtc", Instant.now().toString())
                .put("senderProfile", preparedFromArchive.senderProfile.toJson())
            // received.json is written and synced inside staging before the rename, so the
            // published directory appears with its metadata.
            FileOutputStream(File(staging, "received.json")).use {
                it.write(metadata.toString().toByteArray())
                it.fd.sync()
            }
            // Readers ignore dot names, so a half-built transfer is never listed. After the
            // rename, staging is gone and the cleanup below finds nothing to delete.
            Files.move(staging.toPath(), target.toPath(), ATOMIC_MOVE)
            preparedFromArchive
        } catch (exception: Throwable) {
            staging.deleteRecursively()
            throw exception
        } finally {
            staging.deleteRecursively()
        }
    }

    // Stores the file that receiveCollectionFile verified last, unless that receipt was invalidated since.
    fun accept(file: File): CollectionTransferReceipt {
        // The receipt is invalidated before save runs, so a verified file can be accepted at most
        // once, even when save throws.
        val (_, header) = verifiedCollectionReceipt?.takeIf { it.first == file }
            ?: throw CollectionReceiptCancelledException()
        invalidateCollectionReceipt()
        return save(file, header.name, header.sha256)
    }

    /**
     * Each collection inside each snapshot becomes one summary, so one transfer can yield several
     * entries. A directory with a non-UUID name or no received.json makes the whole call throw.
     */
    fun getCollections(): List<ReceivedCollectionSummary> = synchronized(lock) {
        root.listFiles()
            ?.filter { it.isDirectory && !it.name.startsWith('.') }
            .orEmpty()
            .flatMap { directory ->
                requireId(directory.name)
                val metadata = JSONObject(File(directory, "received.json").readText())
                val profile = SharingProfile.fromJson(metadata.getJSONObject("senderProfile"))
                snapshot(directory.name).getCollections().map { collection ->
                    ReceivedCollectionSummary(
                        directory.name,
                        collection,
                        profile,
                        metadata.getString("receivedUtc"),
                    )
                }
            }
            .sortedWith(compareByDescending<ReceivedCollectionSummary> { it.receivedUtc }.thenBy { it.collection.name.lowercase() })
    }

    /**
     * Episodes are looked up per item and keyed by item id.
     */
    fun openCollection(summary: ReceivedCollectionSummary): ReceivedCollectionContents = synchronized(lock) {
        val store = snapshot(summary.transferId)
        val collection = store.getCollection(summary.collection.id)
        val items = store.getItems(collection.id)
        val details = items.map { store.getItem(collection.id, it.id) }
        ReceivedCollectionContents(
            summary,
            collection,
            details,
            details.associate { it.id to store.getEpisodes(collection.id, it.id) },
        )
    }

    /**
     * The last collection in a transfer removes the whole directory. It is first renamed to
     * ".deleted-<uuid>", so removeAbandonedTransfers can clear an interrupted deletion. In that
     * case the result of deleteRecursively is returned.
     */
    fun deleteCollection(summary: ReceivedCollectionSummary): Any = synchronized(lock) {
        requireId(summary.transferId)
        requireId(summary.collection.id)
        val sharedDirectory = File(root, summary.transferId)
        val libraryFile = File(sharedDirectory, "snapshot/library.json")
        val library = JSONObject(libraryFile.readText())
        val collections = library.getJSONArray("collections")
        val kept = (0 until collections.length())
            .map { collections.getJSONObject(it) }
            .filterNot { it.getString("id") == summary.collection.id }
        // An id that matches nothing leaves the list unchanged and is reported as already deleted.
        require(kept.size < collections.length()) {
            "This received collection has already been deleted."
        }
        if (kept.isEmpty()) {
            val deletion = File(root, ".deleted-${UUID.randomUUID()}")
            Files.move(sharedDirectory.toPath(), deletion.toPath(), ATOMIC_MOVE)
            snapshots.remove(summary.transferId)
            return@synchronized deletion.deleteRecursively()
        }
        val referencedBefore = imageReferences(library)
        library.put("collections", JSONArray(kept))
        library.getJSONObject("items").remove(summary.collection.id)
        val episodes = library.getJSONObject("episodes")
        val prefix = "${summary.collection.id}/"
        // Episode keys start with "collectionId/". They are copied into a list before removal so
        // the key iterator is not used while entries are removed.
        episodes.keys().asSequence()
            .filter { it.startsWith(prefix) }
            .toList()
            .forEach(episodes::remove)
        // The images to delete are those referenced only by the removed collection. For example,
        // before {a, b} and after {b} leaves a.
        val removedImages = referencedBefore - imageReferences(library)

        // The library is written to a temporary file, synced, then swapped in with an atomic
        // replace.
        val temporary = File(libraryFile.parentFile, "library.json.tmp")
        try {
            FileOutputStream(temporary).use {
                it.write(library.toString().toByteArray())
                it.fd.sync()
            }
            Files.move(temporary.toPath(), libraryFile.toPath(), ATOMIC_MOVE, REPLACE_EXISTING)
            snapshots.remove(summary.transferId)
            // Images are deleted only after the new library is in place, so the stored library
            // never points at a removed image.
            removedImages.forEach { File(libraryFile.parentFile, "images/$it.image").delete() }
        } finally {
            temporary.delete()
        }
    }

    private fun imageReferences(value: Any?): Set<String> = when (value) {
        is JSONObject -> value.keys().asSequence().flatMap { key ->
            val child = value.opt(key)
            if (key == "imageUrl" && child is String && child.startsWith("local-image://")) {
                val id = child.removePrefix("local-image://")
                // A malformed local image id throws here. In deleteCollection that happens before
                // anything is written.
                requireId(id)
                sequenceOf(id)
            } else imageReferences(child).asSequence()
        }.toSet()
        is JSONArray -> (0 until value.length()).flatMap { imageReferences(value.opt(it)) }.toSet()
        else -> emptySet()
    }

    fun getImage(transferId: String, url: String): ByteArray? = synchronized(lock) {
        requireId(transferId)
        val identifier = url.takeIf { it.startsWith("local-image://") }
            ?.removePrefix("local-image://")
            ?.also(::requireId)
            ?: return null
        val file = File(root, "$transferId/snapshot/images/$identifier.image")
        // The limit is 20 * 1024 * 1024 = 20,971,520 bytes. A missing file reports length 0 and
        // passes this check.
        if (file.length() > 20 * 1024 * 1024) return null
        snapshot(transferId).getImage(url)
    }

    private fun snapshot(id: String): LocalCollectionStore {
        requireId(id)
        return snapshots.getOrPut(id) { LocalCollectionStore.openReceivedSnapshot(File(root, id)) }
    }
    private fun requireId(id: String) { require(id.isUuid()) { "Invalid received collection identifier." } }
    /**
     * The parsed UUID must print back identical to the input, so only the lowercase 36-character
     * form passes. An uppercase id fails, and a parse error gives false.
     */
    private fun String.isUuid() = runCatching { UUID.fromString(this).toString() == this }.getOrDefault(false)
}
