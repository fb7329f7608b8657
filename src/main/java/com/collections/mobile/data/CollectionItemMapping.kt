/*
 * Turns entered item forms into stored detail records and list summaries, and rejects an item that
 * duplicates one already in the collection. Added dates travel as ISO strings, where a 'T' marks a
 * date-time and its absence a plain date, and the date helpers convert between the two forms.
 * makeDetails parses the form's text fields into numbers, builds an ordered map of display rows
 * plus the edit values, and derives a subtitle. toSummary then reads those details back, with
 * special titling for Comics. ensureNoDuplicate compares normalized identifiers, then title
 * heuristics, against existing items and throws IllegalArgumentException on the first match.
 */
package com.collections.mobile.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale

object CollectionItemMapping {
    /**
     * Keeps only the part before the first 'T', so "<date>T<time>" becomes "<date>"; a date-only
     * string passes through unchanged.
     */
    fun addedDateForUpload(storedDate: String): String =
        storedDate.substringBefore('T')

    /**
     * Uses the summary's value only when it carries a time and names the same day as the detail
     * value, so a date-only detail does not lose the time the summary already has; otherwise
     * returns detailDate.
     */
    fun preserveAddedDatePrecision(detailDate: String, summaryDate: String): String =
        summaryDate
            .takeIf {
                it.contains('T') &&
                    it.substringBefore('T') == detailDate.substringBefore('T')
            }
            ?: detailDate

    /**
     * A value that already has a time is returned as is; a blank one uses today's date; anything
     * else must be an ISO date, or LocalDate.parse throws. The date is combined with now's time of
     * day, and toString yields an ISO local date-time. Passing a fixed now gives repeatable
     * output.
     */
    fun stampAddedDate(requested: String, now: LocalDateTime = LocalDateTime.now()): String {
        if (requested.contains('T')) return requested
        val date = requested.takeIf(String::isNotBlank)
            ?.let(LocalDate::parse)
            ?: now.toLocalDate()
        return date.atTime(now.toLocalTime()).toString()
    }

    /**
     * Keeps the existing timestamp when the requested date-only value matches its
     * date; any other date-only value is stamped with the current time of day.
     */
    fun mergeAddedDate(existing: String, requested: String): String = when {
        requested.contains('T') -> requested
        // A same-day date-only request keeps the stored time of day, so saving without changing
        // the date leaves the timestamp alone.
        existing.substringBefore('T') == requested -> existing
        else -> stampAddedDate(requested)
    }

    fun makeDetails(
        collection: CollectionDetails,
        itemId: String,
        item: NewCollectionItem,
        imageUrl: String?
    ): CollectionItemDetails {
        // Blank or unparsable numeric text becomes 0, and 0 means absent: the matching display
        // rows below are skipped and the summary year becomes null.
        val year = item.year.toIntOrNull() ?: 0
        val runtime = item.runtimeMinutes.toIntOrNull() ?: 0
        val rating = item.rating.toDoubleOrNull() ?: 0.0
        val seasons = item.seasons.toIntOrNull() ?: 0
        val episodes = item.totalEpisodes.toIntOrNull() ?: 0
        // The fallback is date-only, so makeDetails never adds a time itself.
        val addedDate = item.addedDate.ifBlank { LocalDate.now().toString() }
        val type = collection.type

        // mutableMapOf keeps insertion order, so display rows appear in the order they are added
        // here, with Notes last.
        val detailFields = mutableMapOf<String, String>()
        detailFields["Type"] = type
        // The barcode row is added early for DVD collections, and the custom-value loop later
        // skips the same key because it already exists.
        if (type.equals("DVD", ignoreCase = true)) {
            item.customValues
                .entries
                .firstOrNull { it.key.equals("Barcode", ignoreCase = true) }
                ?.value
                ?.takeIf(String::isNotBlank)
                ?.let { detailFields["Barcode"] = it }
        }
        if (item.itemCategory.isNotBlank()) detailFields["Category"] = item.itemCategory.trim()
        val creatorLabel = creatorLabel(type)
        if (creatorLabel != null && item.creator.isNotBlank()) {
            detailFields[creatorLabel] = item.creator.trim()
        }
        if (year > 0) detailFields["Year"] = year.toString()
        if (item.genre.isNotBlank()) detailFields["Genre"] = item.genre.trim()
        if (item.actors.isNotBlank()) detailFields["Actors"] = item.actors.trim()
        if (runtime > 0) detailFields["Runtime"] = "$runtime min"
        if (seasons > 0) detailFields["Seasons"] = seasons.toString()
        if (episodes > 0) detailFields["Total episodes"] = episodes.toString()
        if (item.network.isNotBlank()) detailFields["Network"] = item.network.trim()
        // This row is always present and never shows a time, even when addedDate carries one.
        detailFields["Date added"] = addedDate.substringBefore('T')
        if (item.location.isNotBlank()) detailFields["Location"] = item.location.trim()
        if (item.imdbId.isNotBlank()) detailFields["IMDb"] = item.imdbId.trim()
        // Custom values cannot replace a row already set, with keys compared case-insensitively.
        // For example, a custom "year" is dropped when Year was set, but kept when the year parsed
        // to 0.
        item.customValues.forEach { (key, value) ->
            if (
                key.isNotBlank() &&
                value.isNotBlank() &&
                detailFields.keys.none { it.equals(key, ignoreCase = true) }
            ) {
                detailFields[key] = value.trim()
            }
        }
        if (item.notes.isNotBlank()) detailFields["Notes"] = item.notes.trim()

        // Unlike the display rows, these keep zero numbers, the full addedDate including any time,
        // and every custom value, blank ones included.
        val editValues = CollectionItemEditValues(
            itemCategory = item.itemCategory.trim(),
            creator = item.creator.trim(),
            year = year,
            genre = item.genre.trim(),
            actors = item.actors.trim(),
            imdbId = item.imdbId.trim(),
            runtimeMinutes = runtime,
            rating = rating,
            seasons = seasons,
            totalEpisodes = episodes,
            network = item.network.trim(),
            addedDate = addedDate,
            location = item.location.trim(),
            notes = item.notes.trim(),
            customValues = item.customValues.mapValues { it.value.trim() }
        )
        return CollectionItemDetails(
            id = itemId,
            collectionId = collection.id,
            collectionName = collection.name,
            collectionType = collection.type,
            title = item.title.trim(),
            subtitle = subtitle(type, editValues),
            description = item.description.trim(),
            isFavorite = item.isFavorite,
            isWatched = item.isWatched,
            imageUrl = imageUrl,
            fields = detailFields,
            editValues = editValues
        )
    }

    /**
     * excludedItemId lets an edit skip the item being edited, so it is not reported as a duplicate
     * of itself.
     */
    fun ensureNoDuplicate(
        existingItems: List<CollectionItemDetails>,
        candidate: NewCollectionItem,
        excludedItemId: String? = null
    ) {
        // Candidate keys are normalized once and reused for every existing item.
        val candidateIsbn = normalizeIsbn(
            candidate.customValues.valueIgnoringCase("ISBN")
        )
        val candidateImdb = normalizeImdb(
            candidate.imdbId.ifBlank {
                candidate.customValues.valueIgnoringCase("IMDb")
            }
        )
        val candidateGcd = normalizeIdentity(
            candidate.customValues.valueIgnoringCase("GCD issue ID")
        )
        val candidateLastDodo = normalizeIdentity(
            candidate.customValues.valueIgnoringCase("LastDodo ID")
        )
        val candidateIssueNumber = normalizeIdentity(
            candidate.customValues.valueIgnoringCase("Issue number")
        )
        val candidateTitle = normalizeIdentity(candidate.title)
        val candidateCreator = normalizeIdentity(candidate.creator)
        val candidateYear = candidate.year.toIntOrNull() ?: 0

        val duplicate = existingItems.firstOrNull { item ->
            item.id != excludedItemId && run {
                val values = item.editValues
                // The existing item's collection type decides this branch. When both barcodes
                // normalize to non-null, the result is final and ignores leading zeros, so "00123"
                // equals "123"; the other checks are then skipped.
                if (item.collectionType.equals("DVD", ignoreCase = true)) {
                    val candidateBarcode =
                        normalizeDvdBarcode(candidate.customValues.valueIgnoringCase("Barcode"))
                    val existingBarcode =
                        normalizeDvdBarcode(values.customValues.valueIgnoringCase("Barcode"))
                    if (candidateBarcode != null && existingBarcode != null) {
                        return@run candidateBarcode.trimStart('0') == existingBarcode.trimStart('0')
                    }
                }
                // Existing identifiers are normalized the same way as the candidate's, and any
                // shared non-blank ISBN, IMDb, GCD or LastDodo key alone counts as a duplicate.
                val existingIsbn = normalizeIsbn(
                    values.customValues.valueIgnoringCase("ISBN")
                )
                val existingImdb = normalizeImdb(
                    values.imdbId.ifBlank {
                        values.customValues.valueIgnoringCase("IMDb")
                    }
                )
                val existingGcd = normalizeIdentity(
                    values.customValues.valueIgnoringCase("GCD issue ID")
                )
                val existingLastDodo = normalizeIdentity(
                    values.customValues.valueIgnoringCase("LastDodo ID")
                )
                val existingIssueNumber = normalizeIdentity(
                    values.customValues.valueIgnoringCase("Issue number")
                )

                (candidateIsbn.isNotBlank() && candidateIsbn == existingIsbn) ||
                    (candidateImdb.isNotBlank() && candidateImdb == existingImdb) ||
                    (candidateGcd.isNotBlank() && candidateGcd == existingGcd) ||
                    (candidateLastDodo.isNotBlank() && candidateLastDodo == existingLastDodo) ||
                    (
                        candidateTitle.isNotBlank() &&
                            candidateTitle == normalizeIdentity(item.title) &&
                            if (candidateIssueNumber.isNotBlank()) {
                                // With a matching title and a candidate issue number, only the
                                // issue numbers decide, so an existing item with no issue number
                                // does not match.
                                candidateIssueNumber == existingIssueNumber
                            } else {
                                // Without a candidate issue number, a matching title is a
                                // duplicate unless both creators are known and differ, or both
                                // years are positive and differ.
                                compatibleIdentity(
                                    candidateCreator,
                                    normalizeIdentity(values.creator)
                                ) &&
                                    (
                                        candidateYear <= 0 ||
                                            values.year <= 0 ||
                                            candidateYear == values.year
                                    )
                            }
                        )
            }
        }

        if (duplicate != null) {
            throw IllegalArgumentException(
                "${duplicate.title} already exists in this collection."
            )
        }
    }

    /**
     * Returns the first case-insensitive key match in iteration order, or "" when there is none.
     */
    private fun Map<String, String>.valueIgnoringCase(name: String): String =
        entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value.orEmpty()

    /**
     * Keeps digits and X after uppercasing, so "12-3x" becomes "123X".
     */
    private fun normalizeIsbn(value: String): String =
        value.uppercase(Locale.ROOT).filter { it.isDigit() || it == 'X' }

    /**
     * Extracts the first "tt" followed by digits anywhere in the text, lowercased, so "see TT123
     * now" gives "tt123"; with no such run the result is empty.
     */
    private fun normalizeImdb(value: String): String =
        Regex("tt\\d+", RegexOption.IGNORE_CASE).find(value)?.value?.lowercase(Locale.ROOT).orEmpty()

    /**
     * Lowercases and drops every non-letter, non-digit character, so "The  Big-Day!" becomes
     * "thebigday".
     */
    private fun normalizeIdentity(value: String): String =
        value.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    /**
     * A blank value on either side counts as a match.
     */
    private fun compatibleIdentity(candidate: String, existing: String): Boolean =
        candidate.isBlank() || existing.isBlank() || candidate == existing

    /**
     * Priority is the creator, then a positive year, then the collection type.
     */
    private fun subtitle(type: String, values: CollectionItemEditValues): String = when {
        values.creator.isNotBlank() -> values.creator
        values.year > 0 -> values.year.toString()
        else -> type
    }

    /**
     * Other types return null, so makeDetails adds no creator row for them.
     */
    private fun creatorLabel(type: String): String? = when {
        isMovieCollection(type) || type.equals("Movie", ignoreCase = true) -> "Director"
        type.equals("Books", ignoreCase = true) || type.equals("Book", ignoreCase = true) -> "Author"
        type.equals("Comics", ignoreCase = true) || type.equals("Comic", ignoreCase = true) ||
            type.equals("Music", ignoreCase = true) -> "Artist"
        else -> null
    }

    /**
     * The issue number and GCD id are copied untrimmed, while the summary title trims the issue
     * number.
     */
    fun toSummary(item: CollectionItemDetails): CollectionItemSummary =
        CollectionItemSummary(
            id = item.id,
            title = summaryTitle(item),
            subtitle = item.subtitle,
            year = item.editValues.year.takeIf { it > 0 },
            addedDate = item.editValues.addedDate,
            rating = item.editValues.rating,
            isFavorite = item.isFavorite,
            isWatched = item.isWatched,
            itemCategory = item.editValues.itemCategory,
            imageUrl = item.imageUrl,
            comicSeriesTitle = item.title.takeIf {
                // comicSeriesTitle is filled only for Comics collections and is empty otherwise.
                item.collectionType.equals("Comics", ignoreCase = true)
            }.orEmpty(),
            issueNumber = item.editValues.customValues
                .entries
                .firstOrNull { it.key.equals("Issue number", ignoreCase = true) }
                ?.value
                .orEmpty(),
            gcdIssueId = item.editValues.customValues
                .entries
                .firstOrNull { it.key.equals("GCD issue ID", ignoreCase = true) }
                ?.value
                .orEmpty(),
            genre = item.editValues.genre
        )

    /**
     * For Comics, the issue number is appended to the title in a uniform form: "Series #12"
     * becomes "Series 12", "Series 12" is unchanged, and "Series" becomes "Series 12".
     */
    private fun summaryTitle(item: CollectionItemDetails): String {
        if (!item.collectionType.equals("Comics", ignoreCase = true)) return item.title
        val issueNumber = item.editValues.customValues
            .entries
            .firstOrNull { it.key.equals("Issue number", ignoreCase = true) }
            ?.value
            .orEmpty()
            .trim()
        if (issueNumber.isBlank()) return item.title
        val title = item.title.trimEnd()
        return when {
            // dropLast removes the '#' together with the issue digits, and the trailing trimEnd
            // removes any space before the '#'.
            title.endsWith("#$issueNumber", ignoreCase = true) ->
                "${title.dropLast(issueNumber.length + 1).trimEnd()} $issueNumber"
            title.endsWith(" $issueNumber", ignoreCase = true) -> title
            else -> "$title $issueNumber"
        }
    }
}
