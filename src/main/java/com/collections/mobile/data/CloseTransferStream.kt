/*
 * Closes the stream held in the shared reference, skipping null.
 */
package com.collections.mobile.data

import java.io.InputStream
import kotlin.jvm.internal.Ref

private fun closeTransferStream(opened: Ref.ObjectRef<InputStream?>) {
    opened.element?.close()
}
