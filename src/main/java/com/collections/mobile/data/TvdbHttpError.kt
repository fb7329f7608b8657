/*
 * IOException carrying the HTTP status of a failed TheTVDB call, with a user message chosen by
 * status: access refused, rate limit or generic.
 */
package com.collections.mobile.data

import java.io.IOException

internal class TvdbHttpError(val status: Int) : IOException(when (status) {
    401, 403 -> "TheTVDB access was refused. Check the API key, PIN and subscription or project license in Movies and series settings."
    429 -> "TheTVDB's request limit was reached. Try again later."
    else -> "TheTVDB lookup failed (HTTP $status). Try again later."
})
