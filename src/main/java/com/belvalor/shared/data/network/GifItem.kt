/*
 * Holds one GIF entry's id, slug, title, preview URLs and pixel size.
 */
package com.belvalor.shared.data.network

data class GifItem(
    val id: Long = 0L,
    val slug: String = "",
    val title: String = "",
    val previewUrl: String = "",
    val previewGifUrl: String = "",
    val width: Int = 0,
    val height: Int = 0
)
