/*
 * Single-method callback that receives a loaded Bitmap and can be written as a lambda.
 */
package com.solsalia.sil

import android.graphics.Bitmap

internal fun interface SILStoriesBitmapCallback {
    fun complete(bitmap: Bitmap)
}
