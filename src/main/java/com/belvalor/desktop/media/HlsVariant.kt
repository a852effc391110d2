package com.belvalor.desktop.media

/**
 * One quality variant announced by an HLS master playlist: the rendition's
 * short-side pixel size (its "quality"), its declared [bandwidth], and the
 * absolute [url] of its playlist.
 */
data class HlsVariant(
    val quality: Int,
    val bandwidth: Long,
    val url: String,
)
