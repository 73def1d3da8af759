/*
 * Fills one multi-viewer thumbnail from the web view whose itemIndex matches viewIndex. It sets
 * the page title, then uses a bitmap cached under viewTag. If none is cached, it draws the view on
 * the main thread, scales the snapshot on Default to the thumbnail width and caches the result.
 */
package com.cyvotec.gwoneui.main

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ThumbnailLoader(private val item: ThumbnailItem, private val owner: MultiViewerFragment.MultiViewerAdapter, private val holder: MultiViewerFragment.MultiViewerAdapter.MultiViewerViewHolder, private val viewIndex: Int): Runnable {
    override fun run() {
        // Picks the web view whose itemIndex equals viewIndex. If none matches, nothing is
        // done.
        holder.imageView.tag = this
        val view = owner.fragment.webBrowserView.webViewListAsList.find { it.itemIndex == viewIndex }
        view?.apply {
            val key = viewTag
            item.textView?.apply {
                // The title is left blank while an NANativeErrorPageView fragment is found in the
                // item.
                text = if (findFragmentByTag("NANativeErrorPageView") != null) "" else webView.title
            }

            owner.fragment.thumbnailCache?.get(key)?.let { bitmap ->
                holder.imageView.setImageBitmap(bitmap)
                // A cache hit sets the image and returns from run, so no coroutine is started.
                return
            }

            GlobalScope.launch(Dispatchers.Main) {
                val imgView = holder.imageView
                val previousWidth = imgView.width
                val previousHeight = imgView.height

                // The last positive measured size is kept on the adapter, so holders that are not
                // yet laid out reuse it.
                if (previousWidth > 0) owner.thumbnailWidth = previousWidth
                if (previousHeight > 0) owner.thumbnailHeight = previousHeight

                val targetView = this@apply.view ?: webView

                var bitmap: Bitmap? = targetView.run {
                    // A view with zero width or height gives no snapshot, which leaves bitmap
                    // null.
                    width.takeIf { it > 0 }?.let { pWidth ->
                        height.takeIf { it > 0 }?.let { pHeight ->
                            val bitmap: Bitmap = Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(bitmap)
                            draw(canvas)
                            bitmap
                        }
                    }
                }

                // Scale the snapshot off the main thread and cache it
                withContext(Dispatchers.Default) {
                    val tempBitmap = bitmap
                    val maxWidth = owner.thumbnailWidth
                    val maxHeight = owner.thumbnailHeight

                    // Gives null when there is no snapshot or no thumbnail size has been measured
                    // yet.
                    bitmap = if (tempBitmap == null || maxWidth == 0 || maxHeight == 0) {
                        null
                    } else {
                        val bWidth = tempBitmap.width
                        val bHeight = tempBitmap.height
                        // Both axes use the width ratio, which keeps the aspect ratio. For
                        // example, a 1080x1920 snapshot with thumbnail width 270 gives scale 0.25
                        // and a 270x480 bitmap.
                        val scale = maxWidth.div(bWidth.toFloat())
                        val matrix = Matrix()
                        matrix.postScale(scale, scale)
                        val nBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, bWidth, bHeight, matrix, false)
                        tempBitmap.recycle()
                        nBitmap
                    }

                    bitmap.apply {
                        if (key.isNotEmpty() && this != null) owner.fragment.thumbnailCache?.put(key, this)
                    }
                }

                if (holder.imageView.tag === this@ThumbnailLoader) holder.imageView.setImageBitmap(bitmap)
            }
        }
    }
}
