// Stand-in for Google Play services Nearby Connections' Payload, PayloadCallback and PayloadTransferUpdate
// (com.google.android.gms.nearby.connection): bytes and streams carried by the in-process medium.
package com.google.android.gms.nearby.connection

import java.io.InputStream
import java.util.concurrent.atomic.AtomicLong

/**
 * Only bytes and stream payloads exist, while Nearby also has file payloads (Payload.fromFile,
 * Type.FILE).
 */
class Payload internal constructor(
    val id: Long,
    val type: Int,
    private val bytes: ByteArray?,
    private val stream: Stream?,
) {
    fun asBytes(): ByteArray? = bytes
    fun asStream(): Stream? = stream

    class Stream internal constructor(private val input: InputStream) {
        fun asInputStream(): InputStream = input
    }

    object Type {
        const val BYTES = 1
        const val STREAM = 3
    }

    companion object {
        private val ids = AtomicLong(System.nanoTime())

        @JvmStatic fun fromBytes(bytes: ByteArray) = Payload(ids.incrementAndGet(), Type.BYTES, bytes, null)
        @JvmStatic fun fromStream(input: InputStream) = Payload(ids.incrementAndGet(), Type.STREAM, null, Stream(input))
    }
}

class PayloadTransferUpdate internal constructor(val payloadId: Long, val status: Int, val bytesTransferred: Long) {
    object Status {
        const val SUCCESS = 1
        const val FAILURE = 2
        const val IN_PROGRESS = 3
        const val CANCELED = 4
    }
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}
