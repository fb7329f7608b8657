// Stand-in for Google Play services' Tasks API (com.google.android.gms.tasks.Task, OnFailureListener):
// the in-process Nearby stand-in settles each call at once; a failure reaches its listeners on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

/**
 * Only failure listeners can be added, unlike Play services' Task, which also offers
 * addOnSuccessListener.
 */
class Task<T> internal constructor(private val failure: Exception?) {
    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        failure?.let { Handler(Looper.getMainLooper()).post { listener.onFailure(it) } }
        return this
    }

    companion object {
        internal fun <T> done(failure: Exception? = null) = Task<T>(failure)
    }
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}
