package com.collections.mobile.data

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import kotlin.jvm.internal.Ref

// The encoded header is sent first, followed by the file contents.
private fun openTransferStream(opened: Ref.ObjectRef<InputStream?>, metadata: CollectionTransferHeader, file: File) {
    // Header bytes are read to the end before any file bytes, and closing the sequence closes both
    // streams.
    opened.element = SequenceInputStream(ByteArrayInputStream(CollectionTransferProtocol.encodeHeader(metadata)), FileInputStream(file))
}
