/*
 * Defines a collection field by its name, length and multiline flag.
 */
package com.collections.mobile.data

data class CollectionFieldDefinition(
    val name: String,
    val length: Int,
    val multiline: Boolean,
)
