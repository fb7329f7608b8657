/*
 * Exposes deleteSelectedCollection as a no-argument callback bound to this view model.
 */
package com.collections.mobile.ui

internal val CollectionViewModel.deleteSelectedCollectionAction: () -> Unit
    get() = this::deleteSelectedCollection
