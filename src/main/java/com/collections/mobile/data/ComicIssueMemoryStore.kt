/*
 * Persists one ComicIssueMemory per library and series as a JSON file, named by a SHA-256 hash of
 * both. load reads and validates the file. resolve runs the lookup only when no range is stored or
 * refresh is set, and merges the result into the file. toggleBought flips one issue's bought flag.
 * Each write goes through save, which syncs a temporary file and atomically moves it over the
 * target. resolve itself is not synchronized, so the lookup runs outside the store's lock.
 */
package com.collections.mobile.data

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ComicIssueMemoryStore(private val directory: File) {
    @Synchronized
    fun load(library: String, seriesTitle: String): ComicIssueMemory {
        val file = fileFor(library, seriesTitle)
        // A missing file is not an error and yields an empty memory with no range.
        if (!file.exists()) return ComicIssueMemory()
        val json = JSONObject(file.readText())
        val highest =
            if (json.isNull("highestPublishedIssue")) {
                null
            } else {
                json.getInt("highestPublishedIssue").also {
                    // An out-of-range stored highest makes load throw rather than being ignored.
                    require(it in 1..10_000) { "The saved comic series range is invalid." }
                }
            }
        val yearsJson = json.optJSONObject("years") ?: JSONObject()
        val boughtJson = json.optJSONArray("boughtIssues") ?: JSONArray()
        val years =
            yearsJson.keys().asSequence()
                .mapNotNull { key ->
                    val number = key.toIntOrNull()?.takeIf { it in 1..10_000 } ?: return@mapNotNull null
                    // Entries with a non-numeric or out-of-range key, or a non-positive year, are
                    // skipped silently.
                    val year = yearsJson.optInt(key).takeIf { it > 0 } ?: return@mapNotNull null
                    number to year
                }.toMap()
        val bought = (0 until boughtJson.length()).map { boughtJson.getInt(it) }
        // Bought issues are stricter: one bad number makes the whole load throw.
        require(bought.all { it in 1..10_000 }) { "A saved bought issue is invalid." }
        return ComicIssueMemory(highest, years, bought.toSet())
    }

    fun resolve(
        library: String,
        seriesTitle: String,
        owned: List<OwnedComicIssue>,
        refresh: Boolean = false,
        lookup: () -> ComicMissingIssueResult?,
    ): ComicIssueMemory {
        val current = load(library, seriesTitle)
        // With a stored range and no refresh the lookup is never called; a null lookup result
        // returns the stored memory unsaved.
        if (current.highestPublishedIssue != null && !refresh) return current
        val published = lookup() ?: return current
        return rememberRange(library, seriesTitle, owned, published)
    }

    @Synchronized
    private fun rememberRange(
        library: String,
        seriesTitle: String,
        owned: List<OwnedComicIssue>,
        published: ComicMissingIssueResult,
    ): ComicIssueMemory {
        require(published.highestPublishedIssue in 1..10_000)
        // Reloading under the lock picks up bought issues saved since resolve's own load.
        return load(library, seriesTitle).let { current ->
            val years = current.years.toMutableMap()
            owned.forEach { issue -> issue.year?.takeIf { it > 0 }?.let { years[issue.number] = it } }
            // Published years are applied after owned ones, so they win for the same issue.
            published.issues.forEach { issue -> issue.year?.takeIf { it > 0 }?.let { years[issue.number] = it } }
            // The range only grows: stored 50 with published 40 keeps 50.
            current.copy(highestPublishedIssue = maxOf(current.highestPublishedIssue ?: 0, published.highestPublishedIssue), years = years)
                .also { save(library, seriesTitle, it) }
        }
    }

    @Synchronized
    fun toggleBought(library: String, seriesTitle: String, issueNumber: Int): ComicIssueMemory {
        require(issueNumber in 1..10_000)
        val current = load(library, seriesTitle)
        val bought = current.boughtIssues.toMutableSet()
        // add returns false when the number is already present, so a second toggle of issue 5
        // removes it.
        if (!bought.add(issueNumber)) bought.remove(issueNumber)
        return current.copy(boughtIssues = bought).also { save(library, seriesTitle, it) }
    }

    private fun save(library: String, seriesTitle: String, memory: ComicIssueMemory) {
        if (!directory.isDirectory && !directory.mkdirs()) error("The comic issue memory could not be saved.")
        val yearsJson = JSONObject().apply { memory.years.forEach { (number, year) -> put(number.toString(), year) } }
        val json =
            JSONObject()
                .put("highestPublishedIssue", memory.highestPublishedIssue ?: JSONObject.NULL)
                .put("years", yearsJson)
                .put("boughtIssues", JSONArray(memory.boughtIssues.sorted()))
        // Write to a synced temporary file first, then atomically replace the target.
        val temporary = Files.createTempFile(directory.toPath(), "comic-issues-", ".tmp").toFile()
        try {
            FileOutputStream(temporary).use { output ->
                output.write(json.toString().toByteArray(Charsets.UTF_8))
                // Syncing before the move ensures the renamed file holds the complete contents.
                output.fd.sync()
            }
            Files.move(
                temporary.toPath(),
                fileFor(library, seriesTitle).toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move this path no longer exists, so the delete only removes
            // leftovers from a failed write or move.
            temporary.delete()
        }
    }

    // The file name is the hex SHA-256 of the library and normalised series key.
    private fun fileFor(library: String, seriesTitle: String): File {
        val source = JSONArray().put(library).put(comicSeriesKey(seriesTitle)).toString()
        val hash =
            MessageDigest.getInstance("SHA-256")
                .digest(source.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        return File(directory, "$hash.json")
    }
}

/**
 * "Spider-Man" and "spider man" both become "spiderman" and so share a file.
 */
fun comicSeriesKey(title: String): String = title.filter(Char::isLetterOrDigit).lowercase(Locale.ROOT)

/**
 * Local mode stores an empty host and port 0, so only remote keys depend on the trimmed,
 * lowercased hostname and port.
 */
fun comicIssueLibraryKey(mode: StorageMode, settings: ServerSettings, collectionId: String): String =
    JSONArray()
        .put(mode.name)
        .put(if (mode == StorageMode.REMOTE) settings.hostname.trim().lowercase(Locale.ROOT) else "")
        .put(if (mode == StorageMode.REMOTE) settings.port else 0)
        .put(collectionId)
        .toString()
