/*
 * Holds bitmaps by string key in an LRU cache whose maxSize counts kilobytes.
 */
package com.cyvotec.gwoneui.main

import android.graphics.Bitmap
import android.util.LruCache

class BitmapCache(i: Int, maxSize: Int) : LruCache<String, Bitmap>(maxSize) {
    override fun sizeOf(key: String, bitmap: Bitmap): Int {
        return bitmap.byteCount / 1024
    }
}
