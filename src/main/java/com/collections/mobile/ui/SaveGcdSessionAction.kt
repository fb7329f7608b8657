/*
 * Callback passing a session string unchanged to the view model's saveGcdSession.
 */
package com.collections.mobile.ui

internal class SaveGcdSessionAction(
    private val viewModel: CollectionViewModel
) : (String) -> Unit {
    override fun invoke(session: String) {
        viewModel.saveGcdSession(session)
    }
}
