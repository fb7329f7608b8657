/*
 * Names the nearby transfer stages, from idle to success or error.
 */
package com.collections.mobile.data

enum class NearbyTransferPhase { IDLE, SEARCHING, WAITING, CONNECTING, CONFIRMING, TRANSFERRING, VERIFYING, SUCCESS, ERROR }
