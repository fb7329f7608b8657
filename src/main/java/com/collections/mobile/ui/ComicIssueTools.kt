/*
 * Splits collection items into series title and issue number, groups owned issues by
 * comicSeriesKey into sorted inventories, and lists numbering gaps. Issue numbers outside
 * 1..10,000 are dropped.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.MissingComicIssueReference
import com.collections.mobile.data.OwnedComicIssue
import com.collections.mobile.data.comicSeriesKey

internal fun comicDisplayParts(item: CollectionItemSummary): ComicDisplayParts {
    // An explicit issue number wins, and a blank series falls back to the title minus that number,
    // then to the whole title.
    item.issueNumber.trim().takeIf { it.isNotBlank() }?.let { issue ->
        val series = item.comicSeriesTitle.trim().ifBlank { removeIssueSuffix(item.title, issue) }
            .ifBlank { item.title.trim() }
        return ComicDisplayParts(seriesTitle = series, issueNumber = issue)
    }

    // Otherwise a trailing number is parsed when it sits after whitespace or at the start, so
    // "Saga 12" gives 12 and "X-12" gives nothing.
    val parsedIssue = Regex("""(?:^|\s)#?(\d+)\s*$""").find(item.title)
    if (parsedIssue == null) {
        return ComicDisplayParts(
            seriesTitle = item.comicSeriesTitle.ifBlank { item.title }.trim(),
            issueNumber = "",
        )
    }

    // The series is the text before the match, and a title like "12" leaves that blank, so the
    // whole title is used.
    return ComicDisplayParts(
        seriesTitle = item.comicSeriesTitle.trim()
            .ifBlank { item.title.substring(0, parsedIssue.range.first).trimEnd() }
            .ifBlank { item.title.trim() },
        issueNumber = parsedIssue.groupValues[1],
    )
}
/**
 * take(2) stops at a second distinct series, so only exactly one series yields a title.
 */
internal fun singleComicSeriesTitle(items: List<CollectionItemSummary>): String? =
    items.asSequence()
        .map { comicDisplayParts(it).seriesTitle.trim() }
        .filter { it.isNotBlank() }
        .distinctBy { comicSeriesKey(it) }
        .take(2)
        .singleOrNull()
/**
 * Each series keeps its first item's title, and a duplicate number keeps its first occurrence.
 */
internal fun buildComicInventories(items: List<CollectionItemSummary>): List<ComicInventorySeries> {
    return items.mapNotNull { item ->
        val parts = comicDisplayParts(item)
        val number = parts.issueNumber.toIntOrNull()?.takeIf { it in 1..10_000 } ?: return@mapNotNull null
        Triple(
            parts.seriesTitle,
            comicSeriesKey(parts.seriesTitle),
            OwnedComicIssue(number = number, year = item.year, gcdIssueId = item.gcdIssueId),
        )
    }.groupBy { it.second }
        .values
        .map { grouped ->
            ComicInventorySeries(
                seriesTitle = grouped.first().first,
                issues = grouped.map { it.third }
                    .distinctBy { it.number }
                    .sortedBy { it.number },
            )
        }
        .sortedBy { it.seriesTitle.lowercase() }
}
internal fun selectedComicInventories(
    visibleItems: List<CollectionItemSummary>,
    allItems: List<CollectionItemSummary>,
): List<ComicInventorySeries> {
    // Series are chosen from the visible items but filled from all items, so a filtered view still
    // lists every owned issue of those series.
    val selectedKeys = buildComicInventories(visibleItems)
        .map { comicSeriesKey(it.seriesTitle) }
        .toSet()
    return buildComicInventories(allItems)
        .filter { comicSeriesKey(it.seriesTitle) in selectedKeys }
}
internal fun localMissingComicIssues(issues: List<OwnedComicIssue>): List<MissingComicIssueReference> {
    val owned = issues.map { it.number }.filter { it in 1..10_000 }.toHashSet()
    // Gaps run from 1 up to the highest owned number, so owned {1, 4} gives 2 and 3.
    val last = owned.maxOrNull() ?: return emptyList()
    return (1..last)
        .filter { it !in owned }
        .map { MissingComicIssueReference(number = it, year = null) }
}

/**
 * The issue is matched literally and needs a space or '#' before it, so "Saga12" stays unchanged.
 */
private fun removeIssueSuffix(title: String, issue: String): String =
    title.replace(Regex("(?:\\s+#?|#)${Regex.escape(issue)}\\s*$", RegexOption.IGNORE_CASE), "")
        .trimEnd()
