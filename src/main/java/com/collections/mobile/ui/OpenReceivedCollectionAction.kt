/*
 * Callback that takes a received collection summary and hands it unchanged to the view model's
 * openReceivedCollection.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.ReceivedCollectionSummary

private class OpenReceivedCollectionAction(
    private val viewModel: CollectionViewModel
) : (ReceivedCollectionSummary) -> Unit {
    override fun invoke(collection: ReceivedCollectionSummary) {
        viewModel.openReceivedCollection(collection)
    }
}
