/*
 * Declares the fixed set of comic lookup providers as enum constants.
 */
package com.collections.mobile.data

enum class ComicLookupProvider {
    GCD,
    LASTDODO
}
