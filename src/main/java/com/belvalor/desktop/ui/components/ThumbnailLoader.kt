package com.belvalor.desktop.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import com.belvalor.desktop.media.VideoThumbnails
import java.io.File

/**
 * Loads a thumbnail for [file] through [VideoThumbnails]. Returns `null` on any failure.
 */
suspend fun loadThumbnail(file: File): ImageBitmap? =
    runCatching { VideoThumbnails.thumbnail(file) }.getOrNull()
