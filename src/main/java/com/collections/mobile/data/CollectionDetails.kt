/*
 * Describes one collection's identity, icon, accent color, item count, field definitions and
 * categories, which default to empty.
 */
package com.collections.mobile.data

data class CollectionDetails(
    val id: String,
    val name: String,
    val type: String,
    val icon: String,
    val accentColor: String,
    val itemCount: Int,
    val fields: List<CollectionFieldDefinition>,
    val categories: List<String> = emptyList(),
)
