/*
 * Orders item summaries by an ItemSortOption into a new list. Date options parse each added date
 * once into an id-keyed map before sorting. The comparator applies the option's primary key, then
 * option-specific tie-breakers, then a case-insensitive id comparison. Titles compare either
 * piecewise with numbers by value or as trimmed case-insensitive text.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemSummary
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

internal fun sortCollectionItems(
    items: List<CollectionItemSummary>,
    option: ItemSortOption,
    naturalTitles: Boolean,
): List<CollectionItemSummary> {
    // Parsing happens only for the date options; the other options leave the map empty and never
    // read it.
    val parsedAddedDates = if (option == ItemSortOption.OLDEST || option == ItemSortOption.NEWEST) {
        items.associate { it.id to it.addedDate.parseAddedDate() }
    } else {
        emptyMap()
    }
    // Input positions let equal dates under NEWEST put the later-listed item first: indices 0 and
    // 3 sharing a date yield 3 before 0.
    val newestOrder = if (option == ItemSortOption.NEWEST) {
        items.mapIndexed { index, item -> item.id to index }.toMap()
    } else {
        emptyMap()
    }
    return items.sortedWith(
        Comparator { left, right ->
            val primary = when (option) {
                ItemSortOption.AZ -> compareTitle(left.title, right.title, naturalTitles)
                ItemSortOption.ZA -> -compareTitle(left.title, right.title, naturalTitles)
                ItemSortOption.OLDEST -> compareAddedDate(parsedAddedDates[left.id], parsedAddedDates[right.id], descending = false)
                ItemSortOption.NEWEST -> compareAddedDate(parsedAddedDates[left.id], parsedAddedDates[right.id], descending = true)
                // Years sort descending, and a null year counts as 0, so it lands after any
                // positive year.
                ItemSortOption.YEAR -> (right.year ?: 0).compareTo(left.year ?: 0)
            }
            if (primary != 0) return@Comparator primary

            if (option == ItemSortOption.NEWEST) {
                val fileOrder = (newestOrder[right.id] ?: -1).compareTo(newestOrder[left.id] ?: -1)
                if (fileOrder != 0) return@Comparator fileOrder
            }

            if (option == ItemSortOption.OLDEST) {
                val titleOrder = compareTitle(left.title, right.title, naturalTitles)
                if (titleOrder != 0) return@Comparator titleOrder
            }

            if (option == ItemSortOption.YEAR) {
                val titleOrder = compareTitle(left.title, right.title, naturalTitles)
                if (titleOrder != 0) return@Comparator titleOrder
            }

            // The final tie-break on id, ignoring case, keeps the order deterministic when titles
            // or dates match.
            left.id.compareTo(right.id, ignoreCase = true)
        },
    )
}

// Missing dates always sort last, regardless of direction.
private fun compareAddedDate(left: Instant?, right: Instant?, descending: Boolean): Int {
    if (left == null) return if (right == null) 0 else 1
    if (right == null) return -1
    val primary = left.compareTo(right)
    return if (descending) -primary else primary
}

/**
 * Tries an offset timestamp, then a local date-time, then a plain date, reading the latter two in
 * the system zone; blank or unmatched text yields null.
 */
private fun String.parseAddedDate(): Instant? {
    if (isBlank()) return null
    val defaultZone = ZoneId.systemDefault()
    return runCatching { OffsetDateTime.parse(this).toInstant() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(this).atZone(defaultZone).toInstant() }.getOrNull()
        ?: runCatching { LocalDate.parse(this).atStartOfDay(defaultZone).toInstant() }.getOrNull()
}

private fun compareTitle(left: String, right: String, naturalTitles: Boolean): Int =
    if (naturalTitles) compareNaturally(left.trim(), right.trim())
    else left.trim().compareTo(right.trim(), ignoreCase = true)

private fun compareNaturally(left: String, right: String): Int {
    val leftParts = Regex("\\d+|\\D+").findAll(left).map { it.value }.toList()
    val rightParts = Regex("\\d+|\\D+").findAll(right).map { it.value }.toList()
    for (index in 0 until minOf(leftParts.size, rightParts.size)) {
        val leftPart = leftParts[index]
        val rightPart = rightParts[index]
        val comparison = if (
            leftPart.firstOrNull()?.isDigit() == true &&
            rightPart.firstOrNull()?.isDigit() == true
        ) {
            // Leading zeros are dropped and numbers are compared by length, then by digits, so
            // runs of any size work without numeric conversion: "9" precedes "10" because 1 < 2,
            // and "007" equals "7".
            val leftNumber = leftPart.trimStart('0').ifBlank { "0" }
            val rightNumber = rightPart.trimStart('0').ifBlank { "0" }
            leftNumber.length.compareTo(rightNumber.length).takeIf { it != 0 } ?: leftNumber.compareTo(rightNumber)
        } else {
            leftPart.compareTo(rightPart, ignoreCase = true)
        }
        if (comparison != 0) return comparison
    }
    // When all shared parts match, the title with fewer parts sorts first.
    return leftParts.size.compareTo(rightParts.size)
}
