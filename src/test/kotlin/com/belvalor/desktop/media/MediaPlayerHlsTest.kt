/*
 * Builds a local HLS stream and plays it with a live MediaPlayer. FfmpegRecorderSink writes ten
 * seconds of flat 320x240 video into 240p/index.m3u8 as one-second VOD segments. A master playlist
 * naming that rendition is written beside it, and a loopback HttpServer serves the directory under
 * /hls/. After load, the player must list the single 240 quality, decode a 320x240 frame within
 * ten seconds and report 240 as current. The finally block closes the player before it stops the
 * server.
 */
package com.belvalor.desktop.media

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.bytedeco.javacv.Frame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MediaPlayerHlsTest {

    @Test
    fun `a live player picks a rendition from the master playlist and shows its picture`(@TempDir dir: File) {
        // Ten seconds of 320x240 video in one-second HLS segments, longer than FFmpeg reads while
        // probing, so frames are left after the live player's unbuffered start.
        val rendition = File(dir, "240p").apply { mkdirs() }
        // The lambda's argument takes muxer options: one-second segments and a VOD playlist type.
        val sink = FfmpegRecorderSink(File(rendition, "index.m3u8").path, "hls", 320, 240, VideoPreset.P720F30) {
            it.setOption("hls_time", "1")
            it.setOption("hls_playlist_type", "vod")
        }
        sink.start()
        val frame = Frame(320, 240, Frame.DEPTH_UBYTE, 4)
        val buffer = frame.image[0] as ByteBuffer
        // Every byte, alpha included, is set to 0x60, giving a flat dark picture.
        for (i in 0 until frame.imageStride * 240) buffer.put(i, 0x60)
        repeat(300) { sink.writeFrame(frame) }
        sink.close()
        File(dir, "master.m3u8").writeText(
            "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=320x240\n240p/index.m3u8\n",
        )
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val file = File(dir, exchange.requestURI.path.removePrefix("/hls/"))
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                file.inputStream().use { it.copyTo(exchange.responseBody) }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
        val player = MediaPlayer(live = true, silent = true)
        try {
            runBlocking { player.load("http://127.0.0.1:${server.address.port}/hls/master.m3u8") }
            // 240 comes from the 320x240 RESOLUTION in the master playlist.
            assertEquals(listOf(240), player.qualities)
            val deadline = System.currentTimeMillis() + 10_000
            // A frameWidth of 0 counts as no frame decoded yet; the loop polls for up to ten
            // seconds.
            while (player.converter.frameWidth == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertEquals(320, player.converter.frameWidth)
            assertEquals(240, player.converter.frameHeight)
            assertEquals(240, player.currentQuality)
        } finally {
            player.close()
            server.stop(0)
        }
    }
}
