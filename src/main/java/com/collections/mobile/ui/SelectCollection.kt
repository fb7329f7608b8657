/*
 * Passes the chosen collection summary to the view model's selectCollection without checks.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionSummary

internal fun selectCollection(
    viewModel: CollectionViewModel,
    collection: CollectionSummary
) {
    viewModel.selectCollection(collection)
}
