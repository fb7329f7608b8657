package com.collections.mobile.data

import java.io.IOException

/**
 * Extends IOException, so IOException handlers also catch it; CollectionApiClient tells the two apart.
 */
internal class ApiHttpException(message: String) : IOException(message)
