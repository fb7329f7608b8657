/*
 * Pairs the version parsed from an APK file name with its URL.
 */
package com.velneria.updates

data class UpdateLink(val version: String, val url: String)
