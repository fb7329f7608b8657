// Stand-in for Google Play services Nearby Connections' ConnectionsClient: a plain in-process medium in
// which every client is one phone. Advertising registers an endpoint, discovery reports the endpoints of
// its service, requestConnection gives both sides onConnectionInitiated with the same four-digit code,
// accepting on both sides connects them, and payloads (bytes, and streams copied through a pipe) reach the
// other side with real transfer updates. Callbacks run on the main thread, as Play services delivers them.
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Unlike Play services, failures come as IllegalStateException rather than ApiException with a
 * status code. Bytes payloads have no size limit, though Nearby caps them at MAX_BYTES_DATA_SIZE.
 * stopAllEndpoints only drops connections, while Nearby's also stops advertising and discovery.
 * Endpoint ids are E001, E002 and so on, in creation order. Every client in the process counts as
 * its own phone, so one that both advertises and discovers a service finds itself.
 */
class ConnectionsClient internal constructor() {
    private class Advertisement(val name: String, val serviceId: String, val lifecycle: ConnectionLifecycleCallback)
    private class Discovery(val serviceId: String, val callback: EndpointDiscoveryCallback)
    private class Link(val peer: ConnectionsClient, val lifecycle: ConnectionLifecycleCallback) {
        var payloads: PayloadCallback? = null
        var connected = false
    }

    private val id = "E%03d".format(synchronized(phones) { phones += this; phones.size })
    private var advertisement: Advertisement? = null
    private var discovery: Discovery? = null
    private val links = mutableMapOf<String, Link>()

    fun startAdvertising(
        name: String,
        serviceId: String,
        lifecycle: ConnectionLifecycleCallback,
        options: AdvertisingOptions,
    ): Task<Void> = synchronized(phones) {
        if (advertisement != null) return Task.done(IllegalStateException("Already advertising."))
        advertisement = Advertisement(name, serviceId, lifecycle)
        phones.forEach { phone -> phone.discovery?.takeIf { it.serviceId == serviceId }?.let { found(it, this) } }
        Task.done()
    }

    fun startDiscovery(
        serviceId: String,
        callback: EndpointDiscoveryCallback,
        options: DiscoveryOptions,
    ): Task<Void> = synchronized(phones) {
        if (discovery != null) return Task.done(IllegalStateException("Already discovering."))
        val started = Discovery(serviceId, callback)
        discovery = started
        phones.filter { it.advertisement?.serviceId == serviceId }.forEach { found(started, it) }
        Task.done()
    }

    fun stopAdvertising() = synchronized(phones) {
        val stopped = advertisement ?: return
        advertisement = null
        phones.mapNotNull { it.discovery }.filter { it.serviceId == stopped.serviceId }
            .forEach { discovery -> post { discovery.callback.onEndpointLost(id) } }
    }

    fun stopDiscovery() = synchronized(phones) { discovery = null }

    fun requestConnection(name: String, endpointId: String, lifecycle: ConnectionLifecycleCallback): Task<Void> =
        synchronized(phones) {
            val target = phones.firstOrNull { it.id == endpointId }
            val advertised = target?.advertisement
            if (target == null || advertised == null || endpointId in links) {
                return Task.done(IllegalStateException("Endpoint unknown."))
            }
            // Both sides see the same code, so the users can compare them.
            val code = "%04d".format(Random.nextInt(10_000))
            links[endpointId] = Link(target, lifecycle)
            target.links[id] = Link(this, advertised.lifecycle)
            post {
                lifecycle.onConnectionInitiated(endpointId, ConnectionInfo(advertised.name, code))
                advertised.lifecycle.onConnectionInitiated(id, ConnectionInfo(name, code))
            }
            Task.done()
        }

    fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void> = synchronized(phones) {
        val link = links[endpointId] ?: return Task.done(IllegalStateException("Endpoint unknown."))
        val back = link.peer.links[id] ?: return Task.done(IllegalStateException("Endpoint unknown."))
        link.payloads = callback
        if (back.payloads != null) {
            link.connected = true
            back.connected = true
            post {
                link.lifecycle.onConnectionResult(endpointId, ConnectionResolution(Status(0)))
                back.lifecycle.onConnectionResult(id, ConnectionResolution(Status(0)))
            }
        }
        Task.done()
    }

    fun rejectConnection(endpointId: String): Task<Void> = synchronized(phones) {
        val link = links.remove(endpointId) ?: return Task.done(IllegalStateException("Endpoint unknown."))
        val back = link.peer.links.remove(id)
        post {
            link.lifecycle.onConnectionResult(endpointId, ConnectionResolution(Status(REJECTED)))
            back?.lifecycle?.onConnectionResult(id, ConnectionResolution(Status(REJECTED)))
        }
        Task.done()
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void> = synchronized(phones) {
        val link = links[endpointId]?.takeIf { it.connected }
            ?: return Task.done(IllegalStateException("Endpoint not connected."))
        val back = link.peer.links.getValue(id)
        val sent = requireNotNull(link.payloads)
        val received = requireNotNull(back.payloads)
        fun update(status: Int, bytes: Long) = post {
            sent.onPayloadTransferUpdate(endpointId, PayloadTransferUpdate(payload.id, status, bytes))
            received.onPayloadTransferUpdate(id, PayloadTransferUpdate(payload.id, status, bytes))
        }
        val bytes = payload.asBytes()
        if (bytes != null) {
            val copy = Payload(payload.id, Payload.Type.BYTES, bytes.copyOf(), null)
            post { received.onPayloadReceived(id, copy) }
            update(PayloadTransferUpdate.Status.SUCCESS, bytes.size.toLong())
            return Task.done()
        }
        val source = requireNotNull(payload.asStream()).asInputStream()
        val pipe = PipedInputStream(64 * 1024)
        val sink = PipedOutputStream(pipe)
        post { received.onPayloadReceived(id, Payload(payload.id, Payload.Type.STREAM, null, Payload.Stream(pipe))) }
        thread(name = "nearby-stand-in-$id") {
            var transferred = 0L
            val status = runCatching {
                source.use { input ->
                    sink.use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            check(synchronized(phones) { link.connected }) { "Disconnected." }
                            output.write(buffer, 0, count)
                            transferred += count
                            update(PayloadTransferUpdate.Status.IN_PROGRESS, transferred)
                        }
                    }
                }
            }.fold({ PayloadTransferUpdate.Status.SUCCESS }, { PayloadTransferUpdate.Status.FAILURE })
            update(status, transferred)
        }
        Task.done()
    }

    fun stopAllEndpoints() = synchronized(phones) {
        links.values.forEach { link ->
            link.connected = false
            link.peer.links.remove(id)?.let { back ->
                back.connected = false
                post { back.lifecycle.onDisconnected(id) }
            }
        }
        links.clear()
    }

    private fun found(discovery: Discovery, phone: ConnectionsClient) {
        val advertised = phone.advertisement ?: return
        post { discovery.callback.onEndpointFound(phone.id, DiscoveredEndpointInfo(advertised.serviceId, advertised.name)) }
    }

    private companion object {
        const val REJECTED = 8004
        val phones = mutableListOf<ConnectionsClient>()

        fun post(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
