/*
 * Runs one missing-issue computation for CollectionViewModel and writes the rows or a notice into
 * its state. The state snapshot, library key and inventory series are fixed when the task is
 * built. Rows are built on Dispatchers.IO while comicBoughtMutex is held, and
 * buildMissingIssueRows reports counts through Ref holders. The result is dropped if another
 * library is on screen by then.
 */
package com.collections.mobile.ui

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class LoadMissingComicIssuesTask(
    private val current: CollectionUiState,
    private val viewModel: CollectionViewModel,
    private val library: String,
    private val inventories: List<ComicInventorySeries>,
    private val refresh: Boolean,
) {
    suspend fun execute() {
        // Without a GCD connection at most 8 online lookups are made; a connected source leaves it
        // effectively unbounded.
        val lookupLimit = if (current.gcdSettings.isConnected) Int.MAX_VALUE else 8
        // Counters filled by buildMissingIssueRows; rangeFallbacks and refreshFailures become
        // notice text below.
        val rangeFallbacks = Ref.IntRef()
        val refreshFailures = Ref.IntRef()
        val stopOnlineLookups = Ref.BooleanRef()
        val lookupAttempts = Ref.IntRef()
        try {
            val values = viewModel.comicBoughtMutex.withLock {
                withContext(Dispatchers.IO) {
                    buildMissingIssueRows(
                        scope = this,
                        inventories = inventories,
                        model = viewModel,
                        library = library,
                        refresh = refresh,
                        unavailableRanges = rangeFallbacks,
                        failedRefreshes = refreshFailures,
                        stopOnlineLookups = stopOnlineLookups,
                        lookupAttempts = lookupAttempts,
                        lookupLimit = lookupLimit,
                    )
                }
            }
            // The library may have changed while the rows were being computed.
            if (viewModel.currentComicLibraryKey() != library) return
            // Example: two failed refreshes, no range fallbacks and some rows give just the
            // refresh sentence; zero counts with rows give an empty string, which takeIf turns
            // into a null notice.
            val messages = buildList {
                if (refreshFailures.element > 0) add(
                    "${refreshFailures.element} series could not be refreshed; their saved last issue is still used.",
                )
                if (rangeFallbacks.element > 0) add(
                    "${rangeFallbacks.element} series use the highest owned issue because a published range was unavailable.",
                )
                if (values.isEmpty()) add("No missing numeric issues were found in the current selection.")
            }.joinToString(" ").takeIf(String::isNotBlank)
            viewModel._uiState.update {
                it.copy(
                    showingMissingComicIssues = true,
                    isLoadingMissingComicIssues = false,
                    missingComicIssues = values,
                    missingComicIssueNotice = messages,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // On failure the panel stays open with the empty list set by toggleMissingComicIssues
            // and the message as notice.
            viewModel._uiState.update {
                it.copy(
                    isLoadingMissingComicIssues = false,
                    missingComicIssueNotice = error.message ?: "The saved comic issue information could not be read.",
                )
            }
        }
    }
}
