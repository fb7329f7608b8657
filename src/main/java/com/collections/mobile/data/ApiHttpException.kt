package com.collections.mobile.data

import java.io.IOException

/**
 * Extends IOException, so IOException handlers also catch it; visible only here.
 */
private class ApiHttpException(message: String) : IOException(message)
