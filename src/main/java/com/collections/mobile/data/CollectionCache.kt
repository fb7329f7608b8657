/*
 * Keeps an offline cache of JSON data and thumbnails on disk. Each file is named by the SHA-256
 * hex of "serverKey|path" or "serverKey|imageUrl" plus an extension. All file operations share one
 * lock, so reads, writes and trimming on an instance never interleave. Reads refresh a file's
 * modification time, and each thumbnail write then evicts the least recently touched thumbnails
 * once their total exceeds the byte limit. Per-server full-refresh timestamps live in shared
 * preferences under the hashed server key.
 */
package com.collections.mobile.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.io.File
import java.security.MessageDigest

class CollectionCache private constructor(
    filesDirectory: File,
    private val preferences: SharedPreferences?
) {
    constructor(context: Context) : this(
        filesDirectory = context.filesDir,
        preferences = context.getSharedPreferences("collection_cache", Context.MODE_PRIVATE)
    )

    companion object {
        // 150 MiB is 157,286,400 bytes, and trimming stops once the thumbnails total at or below
        // it.
        const val MAX_THUMBNAIL_CACHE_BYTES: Long = 150L * 1024L * 1024L
        // Six hours is 21,600,000 ms.
        const val FULL_REFRESH_INTERVAL_MILLIS: Long = 6L * 60L * 60L * 1000L

        // With no preferences, shouldRefreshAllDetails always returns true and
        // markFullDetailsRefreshed does nothing.
        fun createForTesting(filesDirectory: File): CollectionCache =
            CollectionCache(filesDirectory, preferences = null)
    }

    private val root = File(filesDirectory, "offline-cache").apply { mkdirs() }
    private val dataDirectory = File(root, "data").apply { mkdirs() }
    private val imageDirectory = File(root, "thumbnails").apply { mkdirs() }
    private val lock = Any()

    fun readData(serverKey: String, path: String): ByteArray? =
        synchronized(lock) { read(fileFor(dataDirectory, "$serverKey|$path", ".json")) }

    fun writeData(serverKey: String, path: String, bytes: ByteArray) =
        synchronized(lock) {
            write(fileFor(dataDirectory, "$serverKey|$path", ".json"), bytes)
        }

    fun hasData(serverKey: String, path: String): Boolean =
        synchronized(lock) { fileFor(dataDirectory, "$serverKey|$path", ".json").isFile }

    fun readThumbnail(serverKey: String, imageUrl: String): ByteArray? =
        synchronized(lock) { read(fileFor(imageDirectory, "$serverKey|$imageUrl", ".jpg")) }

    fun hasThumbnail(serverKey: String, imageUrl: String): Boolean =
        synchronized(lock) { fileFor(imageDirectory, "$serverKey|$imageUrl", ".jpg").isFile }

    fun writeThumbnail(serverKey: String, imageUrl: String, bytes: ByteArray) =
        synchronized(lock) {
            val file = fileFor(imageDirectory, "$serverKey|$imageUrl", ".jpg")
            write(file, bytes)
            trimThumbnails(file)
        }

    fun shouldRefreshAllDetails(serverKey: String): Boolean {
        // A missing entry reads as 0, so the first check for a server always asks for a refresh.
        val lastSync = preferences?.getLong("full_sync_${serverKey.sha256()}", 0L) ?: 0L
        return System.currentTimeMillis() - lastSync >= FULL_REFRESH_INTERVAL_MILLIS
    }

    fun markFullDetailsRefreshed(serverKey: String) {
        preferences?.edit {
            putLong("full_sync_${serverKey.sha256()}", System.currentTimeMillis())
        }
    }

    fun diskUsageBytes(): Long = synchronized(lock) {
        root.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    private fun read(file: File): ByteArray? {
        if (!file.isFile) return null
        return runCatching {
            // Touching the time on every read makes trimThumbnails evict the least recently read
            // files first.
            file.setLastModified(System.currentTimeMillis())
            file.readBytes()
        }.getOrNull()
    }

    private fun write(target: File, bytes: ByteArray) {
        target.parentFile?.mkdirs()
        val temporary = File(target.parentFile, "${target.name}.tmp")
        temporary.writeBytes(bytes)
        // The old file is removed before renaming. If the rename still fails, the bytes go
        // straight to the target and the temporary file is dropped.
        if (target.exists()) target.delete()
        if (!temporary.renameTo(target)) {
            target.writeBytes(bytes)
            temporary.delete()
        }
    }

    private fun trimThumbnails(protectedFile: File) {
        val files = imageDirectory.listFiles().orEmpty().filter(File::isFile)
        var total = files.sumOf(File::length)
        if (total <= MAX_THUMBNAIL_CACHE_BYTES) return
        // Deletes the oldest files first, skipping the one just written, so a single oversized
        // thumbnail survives even if the limit stays exceeded.
        files.sortedBy(File::lastModified).forEach { file ->
            if (total <= MAX_THUMBNAIL_CACHE_BYTES) return
            if (file == protectedFile) return@forEach
            val size = file.length()
            // The total only shrinks when a delete succeeds, and a failed delete just moves on to
            // the next file.
            if (file.delete()) total -= size
        }
    }

    /**
     * Hashing gives fixed-length names free of slashes or other path characters from URLs.
     */
    private fun fileFor(directory: File, key: String, extension: String): File =
        File(directory, "${key.sha256()}$extension")

    private fun String.sha256(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
