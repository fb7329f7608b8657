/*
 * Identity compared by validate; a null edition or channel never passes.
 */
package com.velneria.updates

data class UpdateIdentity(
    val packageName: String,
    val version: String,
    val code: Long,
    val certificates: Set<String>,
    val edition: String?,
    val channel: String?
)
