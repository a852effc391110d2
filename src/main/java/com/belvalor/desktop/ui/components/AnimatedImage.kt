package com.belvalor.desktop.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalWindowInfo
import coil3.compose.AsyncImage
import com.belvalor.desktop.media.MediaCache
import com.belvalor.desktop.media.MediaPlayer
import com.belvalor.desktop.media.PlaybackState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data

@Composable
fun AnimatedImage(
    url: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    animate: Boolean = true,
    onReady: (() -> Unit)? = null,
) {
    // Keyed on url so a new url starts from null rather than showing the previous image.
    var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    onReady?.let { notifyReady ->
        LaunchedEffect(bitmap != null) {
            if (bitmap != null) notifyReady()
        }
    }

    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Frames only advance while animation is enabled and the window has focus
    val shouldAnimate = animate && windowFocused

    LaunchedEffect(url, shouldAnimate) {
        withContext(Dispatchers.IO) {
            // Any failure in reading the cache file or decoding leaves bitmap null, so the empty
            // Box is drawn instead.
            runCatching {
                val file = MediaCache.getCachedFile(url)
                val codec = Codec.makeFromData(Data.makeFromBytes(file.readBytes()))

                // Single-frame images, or a false animate flag or unfocused window, decode only
                // frame 0 once and leave it showing.
                if (shouldAnimate && codec.frameCount > 1) {
                    var frameIndex = 0
                    while (isActive) {
                        // A fresh Bitmap per frame, so each state update hands Compose a new
                        // object instead of repainting pixels it may still be drawing.
                        val frame = Bitmap().apply { allocPixels(codec.imageInfo) }
                        codec.readPixels(frame, frameIndex)
                        bitmap = frame.asComposeImageBitmap()

                        // The delay is this frame's own duration from the codec, so frames with
                        // different lengths keep their timing; the loop exits when focus or the
                        // url changes and the effect restarts.
                        delay(codec.framesInfo[frameIndex].duration.toLong())
                        // Wraps to frame 0 after the last frame, e.g. with 4 frames the order is
                        // 0, 1, 2, 3, 0.
                        frameIndex = (frameIndex + 1) % codec.frameCount
                    }
                } else {
                    val frame = Bitmap().apply { allocPixels(codec.imageInfo) }
                    codec.readPixels(frame, 0)
                    bitmap = frame.asComposeImageBitmap()
                }
            }
        }
    }

    bitmap?.let {
        Image(
            bitmap = it,
            contentDescription = null,
            modifier = modifier,
            contentScale = contentScale,
        )
    } ?: Box(modifier = modifier)
}

@Composable
fun PkPicture(
    url: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    playVideo: Boolean = false,
    onReady: (() -> Unit)? = null,
) = when {
    MediaTypes.isVideo(url) -> {
        onReady?.let { notifyReady ->
            val isReady = posterOf(url) != null
            // Fires the ready callback once the poster is available, whether the video plays or
            // only shows the poster.
            LaunchedEffect(isReady) {
                if (isReady) notifyReady()
            }
        }
        if (playVideo) LoopingVideo(url, modifier)
        else VideoPoster(url, modifier, contentScale)
    }
    // The animate flag is false here, so this path always shows a still first frame.
    MediaTypes.isAnimatedImage(url) -> AnimatedImage(url, modifier, contentScale, false, onReady)
    else -> AsyncImage(
        model = url,
        contentDescription = null,
        modifier = modifier,
        onSuccess = { if (onReady != null) onReady() },
        onError = { if (onReady != null) onReady() },
        contentScale = contentScale,
    )
}

@Composable
fun LoopingVideo(
    url: String,
    modifier: Modifier = Modifier,
) {
    val mediaPlayer = remember(url) {
        MediaPlayer(
            live = false,
            silent = true,
            loop = true
        )
    }
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val poster = posterOf(url)

    LaunchedEffect(url) {
        // A failed cache lookup skips loading, so the poster stays shown.
        val file = runCatching { MediaCache.getCachedFile(url) }.getOrNull() ?: return@LaunchedEffect
        mediaPlayer.load(file.absolutePath)
    }

    val shouldPlay = mediaPlayer.state == PlaybackState.Playing || mediaPlayer.state == PlaybackState.Paused

    LaunchedEffect(shouldPlay, windowFocused) {
        // Toggles only on a mismatch: focused while paused resumes, unfocused while playing
        // pauses, so repeated runs never flip the state twice.
        if (shouldPlay && windowFocused == (mediaPlayer.state == PlaybackState.Paused)) {
            mediaPlayer.togglePause()
        }
    }

    DisposableEffect(url) {
        onDispose { mediaPlayer.close() }
    }

    Box(modifier) {
        // The poster covers the view until the player reaches Playing or Paused.
        if (mediaPlayer.state != PlaybackState.Playing && mediaPlayer.state != PlaybackState.Paused) {
            poster?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }

        Canvas(modifier = Modifier.matchParentSize()) {
            // Reading the timestamp makes the Canvas redraw whenever a new frame is converted.
            mediaPlayer.converter.timestamp // redraw
            drawIntoCanvas {
                mediaPlayer.converter.drawFitted(
                    it.nativeCanvas,
                    size.width,
                    size.height,
                    true
                )
            }
        }
    }
}

@Composable
fun VideoPoster(
    url: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    posterOf(url)?.let {
        Image(bitmap = it, contentDescription = null, modifier = modifier, contentScale = contentScale)
    } ?: Box(modifier)
}

@Composable
private fun posterOf(url: String) = produceState(ImageCache.getCachedBitmap(url), url) {
    // Loads only on a cache miss; a cached bitmap is shown at once without a second fetch.
    if (value == null) value = ImageCache.loadBitmap(url)
}.value
