/*
 * Unpacks a shared-collection zip stream into a destination folder, accepting only six fixed data
 * files plus image entries under Images or EpisodeImages. extract writes each entry to disk while
 * counting bytes against a 2 GB total and a 32 MB limit per data file, and reports progress
 * through the callback. After the stream ends, it requires every data file to be present and then
 * checks the manifest's format and version.
 */
package com.collections.mobile.data

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

import org.json.JSONObject

object CollectionShareArchive {
    private const val MAX_BYTES = 2L * 1024 * 1024 * 1024
    private const val MAX_JSON_BYTES = 32L * 1024 * 1024
    private val jsonNames = setOf(
        "collection-share.json",
        "shared-library.json",
        "backup-manifest.json",
        "collection-definitions.json",
        "collection.json",
        "episodes.json",
    )
    /**
     * Must match the whole entry name, for example Images/ab-12.image; deeper folders, dots in the
     * stem or other extensions fail.
     */
    private val imagePath = Regex("""(?:Images|EpisodeImages)/[a-zA-Z0-9-]{1,128}\.image""")

    fun extract(
        input: InputStream,
        destination: File,
        onProgress: (Int, String) -> Unit,
    ) {
        var total = 0L
        // Holds the names already extracted, which rejects duplicates and later confirms that
        // every data file arrived.
        val names = linkedSetOf<String>()
        ZipInputStream(input.buffered()).use { archive ->
            while (true) {
                val entry = archive.nextEntry ?: break
                // Caps the number of entries before another file is written.
                if (names.size >= 100_000) {
                    throw IllegalArgumentException("The shared collection contains too many files.")
                }
                val name = entry.name
                // Only the known data files and image entries are accepted, each at most once.
                val valid = !entry.isDirectory &&
                    (name in jsonNames || imagePath.matches(name)) &&
                    names.add(name)
                if (!valid) {
                    throw IllegalArgumentException("This is not a valid shared collection file.")
                }
                // Because names are restricted, output lands directly in destination or in its
                // Images or EpisodeImages subfolder.
                val output = File(destination, name)
                output.parentFile?.mkdirs()
                var entryTotal = 0L
                FileOutputStream(output).use { stream ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = archive.read(buffer)
                        if (read < 0) break
                        entryTotal += read
                        total += read
                        // Runs before the write, so the chunk that crosses a limit is never saved;
                        // image entries count only toward the total.
                        if (total > MAX_BYTES || name in jsonNames && entryTotal > MAX_JSON_BYTES) {
                            throw IllegalArgumentException(
                                "The shared collection is too large (2 GB total, 32 MB per data file).",
                            )
                        }
                        stream.write(buffer, 0, read)
                        // The percentage follows the number of entries seen: the first entry
                        // reports 6, and the 80th reports 85 capped to 75.
                        onProgress(
                            (5 + names.size).coerceAtMost(75),
                            "Reading shared collection: ${total / (1024 * 1024)} MB…",
                        )
                    }
                }
                onProgress((5 + names.size).coerceAtMost(75), "Reading shared collection…")
                archive.closeEntry()
            }
        }
        // This check runs only after every entry has been written, so extracted files remain in
        // destination when it throws.
        if (!names.containsAll(jsonNames)) {
            throw IllegalArgumentException("The shared collection is incomplete.")
        }
        val manifest = JSONObject(File(destination, "collection-share.json").readText())
        // Any other format string, or any version other than 1, is reported as needing a newer
        // app.
        if (manifest.getString("format") != "Collections direct share" || manifest.getInt("version") != 1) {
            throw IllegalArgumentException("This shared collection needs a newer version of the app.")
        }
    }
}
