/*
 * Holds the trial caps and the checks that throw TrialLimitException with a ready user message
 * when an action would pass them.
 */
package com.collections.mobile.data

object TrialLimits {
    const val MAX_COLLECTIONS = 3
    const val MAX_ENTRIES_PER_COLLECTION = 200
    const val UPGRADE_URL = "https://www.collections-vendor.example/collections"

    const val COLLECTION_MESSAGE =
        "The trial version allows up to $MAX_COLLECTIONS collections. Upgrade to the paid version to use more collections."
    const val ENTRY_MESSAGE =
        "The trial version allows up to $MAX_ENTRIES_PER_COLLECTION entries per collection. Upgrade to the paid version to add more entries."

    /**
     * Takes the count before adding, so with a cap of 3 a count of 3 is rejected and 2 is allowed.
     */
    fun checkNewCollection(currentCount: Int) {
        if (currentCount >= MAX_COLLECTIONS) throw TrialLimitException(COLLECTION_MESSAGE)
    }

    fun checkNewItem(collectionCount: Int, entryCount: Int) {
        if (collectionCount > MAX_COLLECTIONS) throw TrialLimitException(COLLECTION_MESSAGE)
        // Also counted before adding: 199 existing entries pass and the new one makes 200, while
        // 200 throws.
        if (entryCount >= MAX_ENTRIES_PER_COLLECTION) throw TrialLimitException(ENTRY_MESSAGE)
    }

    fun checkImport(collectionCount: Int, entryCounts: Iterable<Int>) {
        if (collectionCount > MAX_COLLECTIONS) throw TrialLimitException(COLLECTION_MESSAGE)
        // Import counts are final totals, so exactly 200 passes and only 201 or more throws.
        if (entryCounts.any { it > MAX_ENTRIES_PER_COLLECTION }) {
            throw TrialLimitException(ENTRY_MESSAGE)
        }
    }
}
