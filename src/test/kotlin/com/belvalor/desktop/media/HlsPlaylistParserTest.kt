/*
 * Checks HlsPlaylistParser on a master playlist and on a media playlist. parseVariants must keep
 * only stream entries followed by a URI line and resolve relative URIs against the playlist URL.
 * It must take quality from the smaller side of the resolution and sort by quality, then
 * bandwidth, highest first. pickBestVariant and pickVariantBelow are then checked on that sorted
 * list.
 */
package com.belvalor.desktop.media

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HlsPlaylistParserTest {

    /**
     * The entry with no URI (followed by another tag) must be dropped, the portrait 1080x1920
     * counts as 1080, and AVERAGE-BANDWIDTH, which comes first, must not be taken for BANDWIDTH.
     */
    private val master = """
        #EXTM3U
        #EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=900000,BANDWIDTH=1200000,RESOLUTION=1280x720
        720p/index.m3u8

        #EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1080x1920
        https://cdn.example/live/1080p.m3u8
        #EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720
        ../alt/720p-high.m3u8
        #EXT-X-STREAM-INF:BANDWIDTH=400000
        #EXT-X-ENDLIST
        #EXT-X-STREAM-INF:BANDWIDTH=600000,RESOLUTION=640x360
        360p/index.m3u8
    """.trimIndent()

    @Test
    fun `a master playlist lists its renditions best first with absolute urls`() {
        // ../alt resolves one level up from hls/42, and an absolute URL is kept as it is.
        val variants = HlsPlaylistParser.parseVariants(master, "https://media.example/hls/42/master.m3u8")
        assertEquals(
            listOf(
                HlsVariant(1080, 5_000_000, "https://cdn.example/live/1080p.m3u8"),
                HlsVariant(720, 2_400_000, "https://media.example/hls/alt/720p-high.m3u8"),
                HlsVariant(720, 1_200_000, "https://media.example/hls/42/720p/index.m3u8"),
                HlsVariant(360, 600_000, "https://media.example/hls/42/360p/index.m3u8"),
            ),
            variants,
        )
        // The best pick is the 720p entry with the higher bandwidth, not the 1080p one.
        assertEquals(720, HlsPlaylistParser.pickBestVariant(variants)?.quality)
        assertEquals(2_400_000, HlsPlaylistParser.pickBestVariant(variants)?.bandwidth)
        // pickVariantBelow needs a strictly lower quality: below 720 is 360, and below 360 there
        // is nothing.
        assertEquals(360, HlsPlaylistParser.pickVariantBelow(variants, 720)?.quality)
        assertNull(HlsPlaylistParser.pickVariantBelow(variants, 360))
    }

    @Test
    fun `a media playlist has no renditions and nothing to pick`() {
        // A segment-only playlist has no EXT-X-STREAM-INF lines, so it yields no variants.
        val media = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n"
        val variants = HlsPlaylistParser.parseVariants(media, "http://127.0.0.1/live/index.m3u8")
        assertTrue(variants.isEmpty())
        assertNull(HlsPlaylistParser.pickBestVariant(variants))
        // Without a rendition at 720p or below the last (lowest) one is the default.
        val high = listOf(HlsVariant(1080, 6_000_000, "a"), HlsVariant(900, 4_000_000, "b"))
        assertEquals("b", HlsPlaylistParser.pickBestVariant(high)?.url)
    }
}
