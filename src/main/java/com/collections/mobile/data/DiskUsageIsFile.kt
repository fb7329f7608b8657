/*
 * A predicate that accepts a path only when it is a regular file.
 */
package com.collections.mobile.data

import java.io.File

private object DiskUsageIsFile : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.isFile
}
