/*
 * Wraps the view model's showSettings as a bound no-argument callback.
 */
package com.collections.mobile.ui

private fun showSettingsAction(viewModel: CollectionViewModel): () -> Unit = viewModel::showSettings
