/*
 * Loads a cached media asset into a Compose state holder. It shows the first frame and, when
 * looping is requested and there are several frames, cycles through the frames until the calling
 * coroutine stops being active. A missing file or undecodable data returns early and leaves the
 * state unchanged.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.belvalor.desktop.media.MediaCache
import com.belvalor.desktop.media.VideoDecoderFactory
import com.belvalor.desktop.media.VideoFrameReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class ImageLoadLambda(
    private val asset: String,
    private val loop: Boolean,
    private val target: MutableState<ImageBitmap?>,
) {
    suspend fun CoroutineScope.runLoad() {
        val data = runCatching { MediaCache.getCachedFile(asset).readBytes() }.getOrNull() ?: return
        val reader = VideoDecoderFactory.decode(data) ?: return
        reader.use {
            // Failures while showing or animating frames are swallowed; the reader is still closed.
            runCatching {
                showFrame(reader, 0)
                // A non-looping load or a single-frame asset stops after the first frame. The
                // return leaves runLoad, but use still closes the reader.
                if (!loop || reader.frameCount <= 1) return
                var index = 0
                while (true) {
                    if (!isActive) break
                    // The current frame's timestamp value is used as the delay before moving to
                    // the next frame.
                    delay(reader.getTimestamp(index))
                    // The index wraps to the start: with 3 frames, index 2 advances to 0.
                    index = (index + 1) % reader.frameCount
                    showFrame(reader, index)
                }
            }
        }
    }

    private fun showFrame(reader: VideoFrameReader, index: Int) {
        // Each decoded frame is converted and then closed by use, so only the converted bitmap
        // reaches the state.
        val bitmap = reader.getFrame(index).use { it.toComposeImageBitmap() }
        target.value = bitmap
    }
}
