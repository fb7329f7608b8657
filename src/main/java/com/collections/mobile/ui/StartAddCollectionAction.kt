/*
 * Wraps the view model's startAddCollection as a bound no-argument callback.
 */
package com.collections.mobile.ui

private fun startAddCollectionAction(viewModel: CollectionViewModel): () -> Unit =
    viewModel::startAddCollection
