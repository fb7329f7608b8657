/*
 * Flips the bought mark of one missing issue in the model's issue memory and returns the resulting
 * memory.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.ComicIssueMemory

internal fun toggleBoughtMemory(
    model: CollectionViewModel,
    issue: MissingComicIssueListItem,
): ComicIssueMemory = model.comicIssueMemory.toggleBought(
    library = issue.libraryKey,
    seriesTitle = issue.seriesTitle,
    issueNumber = issue.issueNumber,
)
