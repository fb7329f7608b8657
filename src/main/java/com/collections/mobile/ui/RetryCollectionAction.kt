/*
 * Wraps the view model's retry call as a no-argument function value.
 */
package com.collections.mobile.ui

private class RetryCollectionAction(private val model: CollectionViewModel) :
    () -> Unit {
    override fun invoke() {
        model.retry()
    }
}
