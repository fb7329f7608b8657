package com.collections.mobile.data

import org.json.JSONObject

/**
 * Missing keys, JSON nulls and blank strings all become null.
 */
private fun JSONObject.optNullableString(name: String): String? =
    if (!has(name) || isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

private fun JSONObject.optNullableInt(name: String): Int? =
    if (!has(name) || isNull(name)) null else optInt(name)

/**
 * First match, lowercased: "TT0111161" gives "tt0111161"; no match gives "".
 */
private fun normalizeImdbId(value: String): String =
    Regex("tt\\d+", RegexOption.IGNORE_CASE)
        .find(value)
        ?.value
        ?.lowercase()
        .orEmpty()
