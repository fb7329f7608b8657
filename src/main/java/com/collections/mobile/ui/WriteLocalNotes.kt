/*
 * Saves the localNotes from a UI state snapshot through the view model's localNotesStore.
 */
package com.collections.mobile.ui

internal suspend fun CollectionViewModel.writeLocalNotes(state: CollectionUiState) {
    localNotesStore.save(state.localNotes)
}
