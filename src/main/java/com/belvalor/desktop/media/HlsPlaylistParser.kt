package com.belvalor.desktop.media

import java.net.URI
import kotlin.math.min

/**
 * HLS playlist parser: given an `m3u8` master playlist's text and the URL it
 * came from, it extracts the rendition variants (quality + bandwidth +
 * absolute URL) and picks a default.
 *
 * It only understands *master* playlists (`#EXT-X-STREAM-INF` variants). A
 * media playlist (segments, no variants) yields no variants.
 */
object HlsPlaylistParser {
    private val RESOLUTION = Regex("""RESOLUTION=(\d+)x(\d+)""")
    /**
     * Anchored to the line start, a colon or a comma, so AVERAGE-BANDWIDTH is not matched.
     */
    private val BANDWIDTH = Regex("""(?:^|[:,])BANDWIDTH=(\d+)""")

    /**
     * The renditions declared by [text] (an `m3u8` body) fetched from
     * [baseUrl], highest quality first; empty for a media playlist.
     */
    fun parseVariants(text: String, baseUrl: String): List<HlsVariant> {
        // Trimmed and blank-free, so the URI after a tag is the next non-empty line.
        val lines = text.lineSequence().map(String::trim).filter(String::isNotEmpty).toList()
        return lines.mapIndexedNotNull { index, line ->
            if (!line.startsWith("#EXT-X-STREAM-INF")) return@mapIndexedNotNull null
            // The rendition's URI is the next line, unless that is a tag.
            val uri = lines.getOrNull(index + 1)?.takeIf { !it.startsWith('#') } ?: return@mapIndexedNotNull null
            val resolution = RESOLUTION.find(line)
            val quality = resolution?.let {
                // The shorter side counts as quality, so 1920x1080 and 1080x1920 are both 1080.
                min(it.groupValues[1].toInt(), it.groupValues[2].toInt())
            } ?: 0
            // A value too large for a Long throws here and aborts the whole parse.
            val bandwidth = BANDWIDTH.find(line)?.groupValues?.get(1)?.toLong() ?: 0L
            HlsVariant(quality, bandwidth, resolveAgainst(baseUrl, uri))
        }.sortedWith(compareByDescending<HlsVariant> { it.quality }.thenByDescending { it.bandwidth })
    }

    /** The default pick: the first rendition of 720p or below, else the last one. */
    fun pickBestVariant(variants: List<HlsVariant>): HlsVariant? =
        variants.firstOrNull { it.quality in 1..720 } ?: variants.lastOrNull()

    /** The first rendition with a known quality strictly below [limitP]. */
    fun pickVariantBelow(variants: List<HlsVariant>, limitP: Int): HlsVariant? =
        variants.firstOrNull { it.quality in 1 until limitP }

    /** Resolve [reference] against [baseUrl]; [reference] itself if that fails. */
    private fun resolveAgainst(baseUrl: String, reference: String): String =
        runCatching { URI(baseUrl).resolve(reference).toString() }.getOrDefault(reference)
}
