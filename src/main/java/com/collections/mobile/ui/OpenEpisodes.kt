/*
 * Turns a view model into a no-argument callable that casts its bound receiver and triggers that
 * model's openEpisodes method.
 */
package com.collections.mobile.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenEpisodes(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, CollectionViewModel::class.java, "openEpisodes", "openEpisodes()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as CollectionViewModel).openEpisodes()
    }
}
