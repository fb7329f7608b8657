/*
 * Pairs the highest published issue number with a list of issue references.
 */
package com.collections.mobile.data

data class ComicMissingIssueResult(
    val highestPublishedIssue: Int,
    val issues: List<MissingComicIssueReference>
)
