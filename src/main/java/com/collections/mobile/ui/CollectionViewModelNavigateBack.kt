/*
 * Exposes the view model's navigateBack call as a separate action.
 */
package com.collections.mobile.ui

internal fun CollectionViewModel.navigateBackAction() {
    navigateBack()
}
