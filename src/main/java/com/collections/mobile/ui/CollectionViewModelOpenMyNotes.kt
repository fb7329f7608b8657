/*
 * Loads the notes text from the local notes store, suspending until it is read.
 */
package com.collections.mobile.ui

internal suspend fun CollectionViewModel.loadMyNotes(): String = localNotesStore.load()
