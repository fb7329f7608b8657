/*
 * Declares its own FileProvider subclass, which adds no behavior.
 */
package com.collections.mobile

import androidx.core.content.FileProvider

class PictureFileProvider : FileProvider()
