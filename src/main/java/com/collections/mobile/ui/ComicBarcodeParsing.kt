/*
 * Turns scanned or typed comic barcodes into the codes the searches use. parseComicBarcode removes
 * hyphens and whitespace and accepts three forms: an ISBN, a code that normalizeDvdBarcode
 * accepts, or such a code followed by five supplement digits. The other functions build on it: one
 * merges a typed supplement, one chooses between a scanner's raw and display text, and one checks
 * an entered issue number against the parsed issue hint.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.normalizeDvdBarcode

internal fun parseComicBarcode(value: String): ComicBarcode? {
    // Only digits, X, hyphens and whitespace are allowed. Any other character rejects the whole
    // value at once.
    if (value.any { it !in '0'..'9' && it !in "xX-" && !it.isWhitespace() }) return null
    var compact = value.uppercase()
        .filterNot { it == '-' || it.isWhitespace() }
    // ISBN is tried before the DVD form; the supplement split runs only when both fail.
    compact = normalizeScannedIsbn(compact)
        ?: normalizeDvdBarcode(compact)
        // A base code followed by a five-digit supplement
        ?: return if (compact.length in setOf(17, 18) && compact.all { it in '0'..'9' }) {
            // 17 digits give a 12-digit base plus supplement; null if that base fails to
            // normalize.
            normalizeDvdBarcode(compact.dropLast(5))?.let { ComicBarcode(it, compact.takeLast(5)) }
        } else {
            // A value that fits none of the forms, such as 15 digits, gives null.
            null
        }
    // Reached only when ISBN or DVD normalization succeeded; compact then holds that normalized
    // form.
    return ComicBarcode(compact)
}
/**
 * Null for an unparsable base, a supplement that is not five digits, or one conflicting with a
 * scanned supplement.
 */
internal fun normalizeComicBarcodeInput(value: String, supplement: String): String? {
    val base = parseComicBarcode(value) ?: return null
    val digits = supplement.trim()
    // A blank supplement returns the base exactly as parsed, including any supplement that was
    // scanned with it.
    if (digits.isBlank()) return base.value
    if (digits.length != 5 || !digits.all { it in '0'..'9' }) return null

    if (base.supplement.isNotBlank()) {
        // A scanned supplement wins only if the typed one equals it. A scanned 00111 with a typed
        // 00112 gives null.
        return base.value.takeIf { base.supplement == digits }
    }

    // The typed digits are appended to the base and the whole is reparsed. For example, a 12-digit
    // base plus 03011 is read as 17 digits, and the result must carry a five-digit supplement.
    return parseComicBarcode(base.baseCode + digits)?.takeIf { it.supplement.length == 5 }?.value
}
/**
 * Display wins only with a supplement and a base matching the raw scan; an unparsable raw gives
 * null.
 */
internal fun comicBarcodeFromScan(raw: String, display: String): String? {
    val parsedRaw = parseComicBarcode(raw)
    // The display text is tried first, because only it can add a supplement that the raw text
    // lacks.
    parseComicBarcode(display)?.let { parsedDisplay ->
        if (
            parsedDisplay.supplement.isNotBlank() &&
            parsedRaw != null &&
            parsedDisplay.baseCode.scanIdentity() == parsedRaw.baseCode.scanIdentity()
        ) {
            return parsedDisplay.value
        }
    }
    // In every other case the raw scan's own form is used, or null if it did not parse.
    return parsedRaw?.value
}

// A 13-digit code with a leading zero compares equal to its 12-digit form
private fun String.scanIdentity(): String =
    if (length == 13 && startsWith("0")) drop(1) else this
/**
 * Throws IllegalArgumentException on a conflict; an entered 1005 passes a hint of 5, since issues
 * compare modulo 1000.
 */
internal fun comicLookupIssue(barcode: String, enteredIssue: String): String {
    // An unparsable barcode leaves the entered issue unchecked.
    val parsed = parseComicBarcode(barcode) ?: return enteredIssue.trim()
    val issue = enteredIssue.trim()
    if (parsed.issueHint.isNotBlank()) {
        // A non-numeric entry such as "abc" gives toIntOrNull null, so the check fails and require
        // throws.
        require(issue.isBlank() || issue.toIntOrNull()?.let { it % 1000 == parsed.issueHint.toInt() } == true) {
            "The supplement indicates issue ${parsed.issueHint}. Correct the issue number before searching."
        }
        // A blank entry takes the hint as the issue.
        return issue.ifBlank { parsed.issueHint }
    }
    // A series barcode with no supplement and no entered issue is rejected.
    require(!parsed.isSeriesUpc || issue.isNotBlank()) {
        "The camera captured a series barcode. Enter the five small digits beside it (for example 03011), or enter the issue number."
    }
    return issue
}

/**
 * A scanned or typed ISBN with a valid check digit, as plain digits (and a final X for ISBN-10); null for
 * anything else. A 13-digit code must start with 978 or 979.
 */
internal fun normalizeScannedIsbn(value: String): String? {
    val isbn = value.uppercase().filterNot { it == '-' || it.isWhitespace() }
    return when {
        // The 13-digit check is left to normalizeDvdBarcode. The digits returned are the input's
        // own, not that call's result.
        isbn.length == 13 && isbn.all(Char::isDigit) && (isbn.startsWith("978") || isbn.startsWith("979")) ->
            isbn.takeIf { normalizeDvdBarcode(it) != null }
        isbn.length == 10 && isbn.take(9).all(Char::isDigit) && (isbn.last().isDigit() || isbn.last() == 'X') ->
            isbn.takeIf {
                // Weights run from 10 down to 1, and X counts as 10. For 123456789X the sum is
                // 220, and 220 % 11 = 0, so the code is accepted.
                it.mapIndexed { index, char -> (10 - index) * if (char == 'X') 10 else char - '0' }.sum() % 11 == 0
            }
        else -> null
    }
}

// The comic barcode or ISBN a scan or an entry stands for, in the form the barcode searches use.
internal fun normalizeScannedComicBarcode(value: String): String? = parseComicBarcode(value)?.value
