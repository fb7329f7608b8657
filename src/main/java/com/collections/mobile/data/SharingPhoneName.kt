/*
 * Builds the name a phone advertises when sharing: the profile name or its fallback, cut to whole
 * code points within 100 UTF-8 bytes, then " · " and the suffix.
 */
package com.collections.mobile.data

fun sharingPhoneName(
    profile: SharingProfile,
    deviceName: String,
    suffix: String,
): String {
    // A blank profile name falls back to the device name, then to "Collections".
    val base = profile.name.ifBlank { deviceName }.ifBlank { "Collections" }
    // Keep whole code points up to 100 UTF-8 bytes.
    val shortened = buildString {
        var used = 0
        for (codePoint in base.codePoints().toArray()) {
            val value = String(Character.toChars(codePoint))
            // For example, 26 four-byte emoji keep only 25 (100 bytes).
            used += value.toByteArray().size
            if (used > 100) break
            append(value)
        }
    }
    // The separator and suffix are added after the cut, so they do not count toward the 100 bytes.
    return "$shortened · $suffix"
}
