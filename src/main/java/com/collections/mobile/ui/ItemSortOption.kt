/*
 * Lists item sort choices, each paired with its label string.
 */
package com.collections.mobile.ui

internal enum class ItemSortOption(val label: String) {
    AZ("A–Z"),
    ZA("Z–A"),
    OLDEST("Oldest"),
    NEWEST("Newest"),
    YEAR("Year"),
}
