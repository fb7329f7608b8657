/*
 * Remembers a series' published range, per-issue years and bought issues, and lists the issue
 * numbers missing from an owned list.
 */
package com.collections.mobile.data

data class ComicIssueMemory(
    val highestPublishedIssue: Int? = null,
    val years: Map<Int, Int> = emptyMap(),
    val boughtIssues: Set<Int> = emptySet(),
) {
    fun missingIssues(owned: List<OwnedComicIssue>): List<MissingComicIssueReference> {
        val haveNumbers = owned.asSequence().map { it.number }.filter { it in 1..10_000 }.toSet()
        // E.g. highest 5 with owned 1, 3 and 7 gives upper 7, so 2, 4, 5 and 6 are missing.
        val upper = maxOf(highestPublishedIssue ?: 0, haveNumbers.maxOrNull() ?: 0)
        return (1..upper).filter { it !in haveNumbers }.map { number ->
            MissingComicIssueReference(number, years[number])
        }
    }
}
