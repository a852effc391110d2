/*
 * Keeps up to 64 thumbnails in memory, keyed by path, and builds missing ones on the IO dispatcher
 * from MediaCache's cached file through VideoThumbnails.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import com.belvalor.desktop.media.MediaCache
import com.belvalor.desktop.media.VideoThumbnails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageCache {
    // Ограничиваем кэш 64 последними изображениями (LRU по доступу)
    private class BitmapLruMap : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, ImageBitmap>?): Boolean = size > 64
    }

    private val cache = BitmapLruMap()

    /**
     * Locked even for reads, because in an access-ordered map a get moves the entry to most
     * recent.
     */
    fun getCachedBitmap(path: String): ImageBitmap? = synchronized(cache) { cache[path] }

    suspend fun loadBitmap(path: String): ImageBitmap? {
        return withContext(Dispatchers.IO) {
            getCachedBitmap(path)?.let { return@withContext it }
            // Any exception becomes null and is not cached, so a failed path is retried on the
            // next call.
            val b = runCatching { VideoThumbnails.thumbnail(MediaCache.getCachedFile(path)) }.getOrNull()
            if (b != null) synchronized(cache) { cache[path] = b }
            b
        }
    }
}
