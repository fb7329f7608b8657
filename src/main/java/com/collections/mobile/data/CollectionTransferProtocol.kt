/*
 * Frames a single file transfer as a binary header followed by raw payload bytes, and checks it on
 * receipt. encodeHeader and readHeader write and parse the same field order, and both run
 * validate, so neither side accepts a header the other would reject. receive parses the header,
 * copies the announced number of bytes to disk while hashing them, and rejects any size or digest
 * mismatch. receipt and verifiesReceipt build and check a JSON acknowledgement that echoes a
 * payload id and digest.
 */
package com.collections.mobile.data

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import org.json.JSONObject

object CollectionTransferProtocol {

    private const val MAGIC = "Collections transfer"
    /**
     * This is 2^31 bytes (2 GiB), the largest payload size that validate accepts.
     */
    const val MAX_BYTES = 2_147_483_648L

    fun sha256(file: File, onProgress: (Long, Long) -> Unit = { _, _ -> }): String {
        file.inputStream().use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(65536)
            val totalBytes = file.length()
            var processedBytes = 0L

            while (true) {
                val count = input.read(buffer)
                if (count < 0) break

                digest.update(buffer, 0, count)
                processedBytes += count
                onProgress(processedBytes, totalBytes)
            }

            // Each byte formats as two lowercase hex digits, so a 32-byte digest becomes 64
            // characters, which is the form validate requires. For example, byte -1 becomes "ff".
            return digest.digest().joinToString(separator = "") { byte ->
                "%02x".format(byte)
            }
        }
    }

    // Header layout: magic, format version, payload size, SHA-256 hex digest, name.
    fun encodeHeader(header: CollectionTransferHeader): ByteArray {
        validate(header)

        return ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeUTF(MAGIC)
                // This is format version 1, and readHeader rejects any other version.
                output.writeInt(1)
                output.writeLong(header.bytes)
                // writeUTF prefixes each string with a two-byte length, so every string must fit
                // in 65535 encoded bytes.
                output.writeUTF(header.sha256)
                output.writeUTF(header.name)
            }
        }.toByteArray()
    }

    fun readHeader(input: DataInputStream): CollectionTransferHeader {
        // Because && short-circuits, a wrong magic string stops parsing before the version int is
        // read.
        require(
            input.readUTF() == MAGIC &&
                input.readInt() == 1,
        ) { "This phone sent an unsupported transfer format." }

        return CollectionTransferHeader(
            bytes = input.readLong(),
            sha256 = input.readUTF(),
            name = input.readUTF(),
        ).also(::validate)
    }

    private fun validate(header: CollectionTransferHeader) {
        // The range rejects empty and negative sizes. The pattern rejects uppercase or wrongly
        // sized digests.
        require(
            header.bytes in 1..MAX_BYTES &&
                Regex("[0-9a-f]{64}").matches(header.sha256) &&
                header.name.isNotBlank() &&
                header.name.length <= 200,
        ) { "The transfer information is invalid or too large." }
    }

    // Any failure deletes the partially written destination file.
    fun receive(
        input: InputStream,
        destination: File,
        onProgress: (Long, Long) -> Unit,
    ): CollectionTransferHeader {
        try {
            DataInputStream(input.buffered()).use { stream ->
                val header = readHeader(stream)
                val digest = MessageDigest.getInstance("SHA-256")
                var receivedBytes = 0L

                destination.outputStream().use { output ->
                    val buffer = ByteArray(65536)

                    while (true) {
                        // Reading continues until end of stream rather than stopping at
                        // header.bytes, so trailing data is caught as oversize.
                        val available = stream.read(buffer)
                        if (available < 0) break
                        receivedBytes += available
                        // The check runs before the chunk is written, so excess bytes never reach
                        // disk. For example, with 100 expected and 60 received, a further 50-byte
                        // chunk gives 110 and fails.
                        require(receivedBytes <= header.bytes) {
                            "The received data is larger than expected."
                        }
                        digest.update(buffer, 0, available)
                        output.write(buffer, 0, available)
                        onProgress(receivedBytes, header.bytes)
                    }
                }

                // A stream that ends early leaves the count short and fails here.
                require(receivedBytes == header.bytes) {
                    "The transfer was interrupted. Please try again."
                }

                val actualSha256 = digest.digest().joinToString(separator = "") { byte ->
                    "%02x".format(byte)
                }
                require(actualSha256 == header.sha256) {
                    "The received data failed its integrity check. Please try again."
                }

                return header
            }
        } catch (error: Throwable) {
            // Catching Throwable covers the require failures and I/O errors alike; the file is
            // removed and the original error is rethrown.
            destination.delete()
            throw error
        }
    }

    fun receipt(payloadId: Long, hash: String): ByteArray =
        JSONObject()
            .put("type", "received")
            .put("payloadId", payloadId)
            .put("sha256", hash)
            .toString()
            .encodeToByteArray()

    fun verifiesReceipt(
        bytes: ByteArray,
        payloadId: Long,
        hash: String,
    ): Boolean = runCatching {
        // runCatching turns malformed JSON, missing keys or wrong value types into false rather
        // than an exception.
        val message = JSONObject(bytes.decodeToString())
        message.getString("type") == "received" &&
            message.getLong("payloadId") == payloadId &&
            message.getString("sha256") == hash
    }.getOrDefault(false)
}

fun nearbyTransferPermissions(sdk: Int): List<String> = buildList {
    // For example, SDK 30 yields both location permissions, SDK 31 adds the three Bluetooth ones,
    // and SDK 33 drops location and adds nearby Wi-Fi.
    if (sdk <= 32) {
        add("android.permission.ACCESS_COARSE_LOCATION")
    }
    if (sdk in 29..32) {
        add("android.permission.ACCESS_FINE_LOCATION")
    }
    if (sdk >= 31) {
        addAll(
            listOf(
                "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_ADVERTISE",
            ),
        )
    }
    if (sdk >= 33) {
        add("android.permission.NEARBY_WIFI_DEVICES")
    }
    if (sdk >= 37) {
        add("android.permission.ACCESS_LOCAL_NETWORK")
    }
}

// A null selection shares every item.
fun selectSharedItems(
    items: List<CollectionItemSummary>,
    ids: Set<String>?,
): List<CollectionItemSummary> {
    if (ids == null) return items
    // An empty set is rejected rather than treated as "share nothing".
    require(ids.isNotEmpty()) { "Select at least one item to share." }
    // Every requested id must still exist. The result keeps the order of items.
    require(items.map { it.id }.toSet().containsAll(ids)) {
        "Some selected items are no longer available. Refresh the list and try again."
    }
    return items.filter { it.id in ids }
}
