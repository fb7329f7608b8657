package com.collections.mobile.data

/**
 * A book lookup language: its catalogue code (e.g. "dut") and English name (e.g. "Dutch").
 */
data class BookLookupLanguage(
    val code: String,
    val name: String,
)
