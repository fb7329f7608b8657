/*
 * Lists the distinct screens the UI can be on, as plain enum constants without attached data.
 */
package com.collections.mobile.ui

enum class AppScreen {
    LIBRARY_SELECTION,
    OTHER_COLLECTIONS,
    RECEIVED_COLLECTION,
    RECEIVED_DETAILS,
    HOME,
    ONBOARDING,
    ITEMS,
    DETAILS,
    EPISODES,
    ADD_ITEM,
    ADD_COLLECTION,
    TOOLS,
    SETTINGS,
    COLLECTION_SERVICE_SETTINGS,
    KODI_SETTINGS,
    KODI_IMPORT_PROGRESS,
    GCD_SETTINGS,
    MY_NOTES
}
