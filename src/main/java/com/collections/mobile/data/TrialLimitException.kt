/*
 * Thrown for trial-limit violations; as an IllegalStateException, generic state-error handlers
 * also catch it.
 */
package com.collections.mobile.data

class TrialLimitException(message: String) : IllegalStateException(message)
