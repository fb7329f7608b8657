/*
 * Subclasses FileProvider without changing any of its behaviour.
 */
package com.velneria.updates

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
