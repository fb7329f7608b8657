// Stand-in for Google Play services' com.google.android.gms.common.api.Status: a status code, 0 is success.
package com.google.android.gms.common.api

/**
 * Only code 0 counts as success, while Play services also counts negative codes.
 */
class Status(val statusCode: Int) {
    val isSuccess: Boolean get() = statusCode == 0
}
