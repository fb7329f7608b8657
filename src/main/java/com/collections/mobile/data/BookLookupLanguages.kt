/*
 * Keeps a fixed list of book lookup languages and resolves a stored code to one entry.
 */
package com.collections.mobile.data

object BookLookupLanguages {
    /**
     * Equals the first entry's code, which resolve also returns for unmatched codes.
     */
    const val DEFAULT_CODE = "dut"

    /**
     * Order matters because reordering changes resolve's fallback; e.g. resolve("ENG") gives
     * English, while resolve("xx") gives Dutch.
     */
    val available = listOf(
        BookLookupLanguage("dut", "Dutch"),
        BookLookupLanguage("eng", "English"),
        BookLookupLanguage("ger", "German"),
        BookLookupLanguage("fre", "French"),
        BookLookupLanguage("spa", "Spanish"),
        BookLookupLanguage("ita", "Italian"),
        BookLookupLanguage("por", "Portuguese"),
        BookLookupLanguage("dan", "Danish"),
        BookLookupLanguage("swe", "Swedish"),
        BookLookupLanguage("nor", "Norwegian"),
        BookLookupLanguage("fin", "Finnish"),
        BookLookupLanguage("pol", "Polish"),
        BookLookupLanguage("cze", "Czech")
    )

    // Case-insensitive match on the code; unknown or null codes fall back to the first entry.
    fun resolve(code: String?): BookLookupLanguage =
        available.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: available.first()
}
