/*
 * Lists the selectable Android fonts, each paired with a display label.
 */
package com.collections.mobile.data

enum class AndroidFontChoice(val label: String) {
    SYSTEM_SANS("Android Sans"),
    SERIF("Serif"),
    MONOSPACE("Monospace"),
    CURSIVE("Cursive")
}
