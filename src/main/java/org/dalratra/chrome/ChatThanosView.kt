package org.dalratra.chrome

import android.graphics.Bitmap

/**
 * Calls recycle() only on a bitmap that isn't already recycled, and runCatching swallows any
 * exception it throws.
 */
private fun Bitmap.recycle() {
    if (!isRecycled) runCatching { recycle() }
}
