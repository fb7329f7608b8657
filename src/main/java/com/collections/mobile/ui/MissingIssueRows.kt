/*
 * Builds missing-issue rows for one library by walking each comic series, resolving its issue
 * memory with an optional online lookup, and turning the missing issues into rows. The progress
 * text in the model's UI state is updated for each series. The Ref counters and flag belong to the
 * caller and are changed in place. Lookups are capped by lookupLimit across all series, and they
 * stop for good once a rate-limit or expired-session error is seen.
 */
package com.collections.mobile.ui

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update

internal suspend fun buildMissingIssueRows(
    scope: CoroutineScope,
    inventories: List<ComicInventorySeries>,
    model: CollectionViewModel,
    library: String,
    refresh: Boolean,
    unavailableRanges: Ref.IntRef,
    failedRefreshes: Ref.IntRef,
    stopOnlineLookups: Ref.BooleanRef,
    lookupAttempts: Ref.IntRef,
    lookupLimit: Int,
): List<MissingComicIssueListItem> {
    val rows = mutableListOf<MissingComicIssueListItem>()
    inventories.forEachIndexed { index, series ->
        scope.ensureActive()
        // Progress is 1-based, so the third of five series reads "Checking 3/5: <title>".
        model._uiState.update {
            it.copy(
                missingComicIssueNotice = "Checking ${index + 1}/${inventories.size}: ${series.seriesTitle}",
            )
        }
        // Set only when the lookup ran and returned a non-null result; it is used below to count
        // failed refreshes.
        val networkLookupAttempted = Ref.BooleanRef()
        val memory = model.comicIssueMemory.resolve(
            library = library,
            seriesTitle = series.seriesTitle,
            owned = series.issues,
            refresh = refresh,
        ) {
            if (
                !stopOnlineLookups.element &&
                lookupAttempts.element < lookupLimit
            ) {
                lookupAttempts.element++
                try {
                    if (refresh) model.comicLookupClient.clearCache()
                    model.comicLookupClient.findMissingIssues(
                        seriesTitle = series.seriesTitle,
                        ownedIssues = series.issues,
                    ).also { result ->
                        networkLookupAttempted.element = result != null
                    }
                } catch (error: CancellationException) {
                    // Rethrown so that coroutine cancellation is not swallowed as a lookup
                    // failure.
                    throw error
                } catch (error: Exception) {
                    if (
                        error.message?.contains("limiting searches", ignoreCase = true) == true ||
                        error.message?.contains("session has expired", ignoreCase = true) == true
                    ) {
                        // Sets the shared stop flag, so later series skip the network lookup.
                        stopOnlineLookups.element = true
                    }
                    null
                }
            } else {
                null
            }
        }
        scope.ensureActive()
        if (memory.highestPublishedIssue == null) unavailableRanges.element++
        if (refresh && memory.highestPublishedIssue != null && !networkLookupAttempted.element) {
            // A refresh that produced a highest issue without a non-null network result counts as
            // failed.
            failedRefreshes.element++
        }
        memory.missingIssues(series.issues).forEach { issue ->
            rows += MissingComicIssueListItem(
                seriesTitle = series.seriesTitle,
                issueNumber = issue.number,
                year = issue.year,
                highestPublishedIssue = memory.highestPublishedIssue,
                libraryKey = library,
                isBought = memory.boughtIssues.contains(issue.number),
            )
        }
    }
    return rows
}
