/*
 * Turns a language code into an English display name. Common two-letter and alternative
 * three-letter codes are first mapped to the codes used by BookLookupLanguages, and a name found
 * there wins. Otherwise Locale resolves the trimmed code, with underscores turned into hyphens,
 * falling back to the input itself. Blank input gives an empty string.
 */
package com.collections.mobile.data

import java.util.Locale

fun lookupLanguageName(code: String): String {
    if (code.isBlank()) return ""
    val normalizedCode = code.trim().lowercase()
    val bookLanguageCode = when (normalizedCode) {
        "nl", "nld" -> "dut"
        "en" -> "eng"
        "de", "deu" -> "ger"
        "fr", "fra" -> "fre"
        "es" -> "spa"
        "it" -> "ita"
        "pt" -> "por"
        "da" -> "dan"
        "sv" -> "swe"
        "no" -> "nor"
        "fi" -> "fin"
        "pl" -> "pol"
        "cs", "ces" -> "cze"
        else -> normalizedCode
    }
    BookLookupLanguages.available.firstOrNull { it.code == bookLanguageCode }?.name?.let { return it }
    return Locale.forLanguageTag(code.trim().replace('_', '-')).getDisplayLanguage(Locale.ENGLISH).ifBlank { code }
}
