/*
 * Describes a collection to create; fields and categories default to empty.
 */
package com.collections.mobile.data

data class NewCollectionDefinition(val name: String, val type: String, val fields: List<CollectionFieldDefinition> = emptyList(), val categories: List<String> = emptyList())
