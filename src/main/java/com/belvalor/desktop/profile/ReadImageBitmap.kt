/*
 * Decodes an image file into a Compose bitmap with Skia, returning null if reading or decoding
 * throws.
 */
package com.belvalor.desktop.profile

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import org.jetbrains.skia.Image

internal suspend fun ReadImageBitmap(
    file: File,
): ImageBitmap? = runCatching {
    Image.makeFromEncoded(file.readBytes()).toComposeImageBitmap()
}.getOrNull()
