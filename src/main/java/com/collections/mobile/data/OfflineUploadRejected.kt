/*
 * Signals a refused upload; sync saves its message on that entry.
 */
package com.collections.mobile.data

class OfflineUploadRejected(message: String) : Exception(message)
