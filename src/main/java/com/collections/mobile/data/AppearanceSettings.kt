/*
 * Groups the font, text sizes and list view mode, with a default used for each omitted field.
 */
package com.collections.mobile.data

data class AppearanceSettings(
    val font: AndroidFontChoice = AndroidFontChoice.SYSTEM_SANS,
    val bodySize: Int = 14,
    val titleSize: Int = 28,
    val headerSize: Int = 18,
    val menuSize: Int = 16,
    val listViewMode: CollectionListViewMode = CollectionListViewMode.NORMAL,
)
