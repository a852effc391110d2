/*
 * Builds a Compose thumbnail bitmap for a video file through VideoThumbnails.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.ui.graphics.ImageBitmap
import com.belvalor.desktop.media.VideoThumbnails
import java.io.File
import kotlinx.coroutines.CoroutineScope

class ThumbnailLoader(private val file: File) {

    // Any failure while building the thumbnail yields null.
    suspend fun runThumbnail(scope: CoroutineScope): ImageBitmap? {
        // getOrNull discards the exception, so callers cannot tell why no thumbnail came back.
        return runCatching { VideoThumbnails.thumbnail(file, target = 360) }.getOrNull()
    }
}
