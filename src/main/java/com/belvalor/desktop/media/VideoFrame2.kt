package com.belvalor.desktop.media

/** A decoded frame: BGRA pixel bytes with the image's dimensions and row stride. */
class VideoFrame2(
    val pixels: ByteArray,
    val width: Int,
    val height: Int,
    val stride: Int,
)
