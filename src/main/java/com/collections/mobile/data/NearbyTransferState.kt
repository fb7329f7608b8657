/*
 * Snapshot of a nearby transfer: phase, role, names, found phones, code, progress and receipt.
 */
package com.collections.mobile.data

data class NearbyTransferState(val phase: NearbyTransferPhase = NearbyTransferPhase.IDLE, val isSender: Boolean = false, val phoneName: String = "", val peerName: String = "", val phones: List<NearbyPhone> = emptyList(), val code: String = "", val percent: Int = 0, val message: String = "", val receipt: CollectionTransferReceipt? = null) {
    /**
     * Every phase except IDLE, SUCCESS and ERROR counts as active, e.g. WAITING.
     */
    val isActive: Boolean get() = phase !in setOf(NearbyTransferPhase.IDLE, NearbyTransferPhase.SUCCESS, NearbyTransferPhase.ERROR)
}
