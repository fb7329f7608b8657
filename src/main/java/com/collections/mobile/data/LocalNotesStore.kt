/*
 * Keeps one notes text in my-notes.txt inside the given folder, reading and writing it as UTF-8.
 * Both methods are synchronized on the store instance, so a load and a save on the same store
 * never overlap. A missing file loads as an empty string. A save writes a uniquely named temp file
 * in the same folder, syncs it, and atomically moves it over the notes file.
 */
package com.collections.mobile.data

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.StandardCopyOption


class LocalNotesStore(private val directory: File) {
    @Synchronized
    fun load(): String {
        val file = File(directory, "my-notes.txt")
        if (!file.exists()) return ""
        // Invalid UTF-8 fails the read instead of being replaced silently.
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return InputStreamReader(FileInputStream(file), decoder).use { reader -> reader.readText() }
    }

    @Synchronized
    fun save(text: String) {
        // Fails with IllegalStateException when the folder is missing and cannot be created.
        if (!directory.isDirectory && !directory.mkdirs()) error("The notes folder could not be created.")
        // Write to a temp file first, then move it over the notes file in one step.
        val tempFile = Files.createTempFile(directory.toPath(), "my-notes-", ".tmp").toFile()
        try {
            FileOutputStream(tempFile).use { output ->
                output.write(text.toByteArray(Charsets.UTF_8))
                output.fd.sync()
            }
            Files.move(
                tempFile.toPath(),
                File(directory, "my-notes.txt").toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } finally {
            // After a successful move the temp path is gone, so this only removes a temp file left
            // by a failed write or move.
            tempFile.delete()
        }
    }
}
