/*
 * Grabs one frame of a video file at a fixed millisecond position as a Compose bitmap.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.ui.graphics.ImageBitmap
import com.belvalor.desktop.media.VideoThumbnails
import java.io.File
import kotlinx.coroutines.CoroutineScope

class BitmapLoader(private val file: File, private val positionMillis: Long) {

    // Any failure while grabbing the frame yields null.
    suspend fun runBitmap(scope: CoroutineScope): ImageBitmap? {
        // runCatching catches every Throwable from grabFrame, so callers never see the cause of a
        // missing frame.
        return runCatching { VideoThumbnails.grabFrame(file, positionMillis, target = 480) }.getOrNull()
    }
}
