/*
 * Names the two storage modes, LOCAL and REMOTE, as a closed set.
 */
package com.collections.mobile.data

enum class StorageMode { LOCAL, REMOTE }
