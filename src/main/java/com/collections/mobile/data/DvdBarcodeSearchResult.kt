/*
 * Carries the normalized barcode, the chosen title and its IMDb matches.
 */
package com.collections.mobile.data

data class DvdBarcodeSearchResult(
    val barcode: String,
    val title: String,
    val matches: List<ImdbSearchResult>,
)
