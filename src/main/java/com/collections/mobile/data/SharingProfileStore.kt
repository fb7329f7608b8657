/*
 * Keeps one SharingProfile as JSON in a single file: load returns a default profile when the file
 * is missing and refuses files over 100,000 bytes, and save stores and returns the validated
 * profile.
 */
package com.collections.mobile.data

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

class SharingProfileStore(private val file: File) {
    fun load(): SharingProfile = if (!file.exists()) SharingProfile() else {
        require(file.length() <= 100_000) { "The saved sharing profile is invalid." }
        SharingProfile.fromJson(JSONObject(file.readText()))
    }
    fun save(profile: SharingProfile): SharingProfile {
        val cleanProfile = profile.validated()
        val bytes = cleanProfile.toJson().toString().toByteArray(Charsets.UTF_8)
        file.parentFile?.mkdirs()
        // Write to a temporary file first, then move it over the real one atomically.
        val temporary = File(file.parentFile, file.name + ".tmp")
        try {
            temporary.outputStream().use { output -> output.write(bytes); output.fd.sync() }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally { temporary.delete() }
        return cleanProfile
    }
}
