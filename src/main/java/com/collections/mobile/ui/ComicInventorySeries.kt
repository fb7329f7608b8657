/*
 * Groups one series title with the owned issues listed under it.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.OwnedComicIssue

internal data class ComicInventorySeries(
    val seriesTitle: String,
    val issues: List<OwnedComicIssue>,
)
