package stubs.backend

import io.javalin.http.Context
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.concurrent.thread
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.FFmpegFrameRecorder

/**
 * The RTMP ingest of one live stream: FFmpeg (through javacv) listens on 127.0.0.1:[port] for the
 * broadcaster and copies what it sends, without encoding again, into HLS under [dir], which the
 * stand-in serves as /hls/{streamId}/index.m3u8. [onPublishing] hears when video starts and stops
 * arriving; a broadcaster that drops may connect again until [stop].
 */
internal class StreamIngest(private val streamId: Long, private val log: StandInLog, private val onPublishing: (Boolean) -> Unit) {
    val port: Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    val dir: File = Files.createTempDirectory("stand-in-hls-$streamId").toFile()
    val serverUrl: String get() = "rtmp://127.0.0.1:$port/live"

    @Volatile
    private var running = true
    private val worker = thread(isDaemon = true, name = "stand-in-ingest-$streamId") { while (running) receive() }

    fun stop() {
        running = false
        // A connection of its own ends the wait for the broadcaster.
        runCatching { Socket(InetAddress.getLoopbackAddress(), port).close() }
        worker.join(5_000)
        dir.deleteRecursively()
    }

    private fun receive() {
        val grabber = FFmpegFrameGrabber("$serverUrl/$streamId")
        grabber.format = "flv"
        grabber.setOption("listen", "1")
        try {
            // start() would hold FFmpeg's global lock while it waits, and the broadcaster's
            // recorder in the same process needs that lock to connect.
            grabber.startUnsafe()
        } catch (_: Exception) {
            runCatching { grabber.release() }
            return
        }
        log.add("ingest of stream $streamId receives ${grabber.imageWidth}x${grabber.imageHeight}")
        val playlist = File(dir, "index.m3u8")
        val recorder = FFmpegFrameRecorder(playlist, grabber.imageWidth, grabber.imageHeight, grabber.audioChannels)
        recorder.format = "hls"
        recorder.videoCodec = grabber.videoCodec
        recorder.audioCodec = grabber.audioCodec
        recorder.frameRate = grabber.frameRate
        recorder.setOption("hls_time", "1")
        recorder.setOption("hls_list_size", "6")
        recorder.setOption("hls_flags", "delete_segments")
        var publishing = false
        try {
            recorder.start(grabber.formatContext)
            while (running) {
                val packet = grabber.grabPacket() ?: break
                recorder.recordPacket(packet)
                if (!publishing && playlist.isFile) {
                    publishing = true
                    onPublishing(true)
                }
            }
        } catch (error: Exception) {
            log.add("ingest of stream $streamId: $error")
        } finally {
            runCatching { recorder.stop() }
            runCatching { recorder.release() }
            runCatching { grabber.release() }
            if (publishing) onPublishing(false)
        }
    }

    companion object {
        /** GET /hls/{streamId}/{file}: a file the ingest of a stream wrote. */
        fun serve(ctx: Context, store: Store) {
            ctx.attribute(Routes.HANDLED, true)
            val name = ctx.pathParam("file")
            val dir = synchronized(store) {
                store.streams.firstOrNull { it.id.toString() == ctx.pathParam("streamId") }?.ingest?.dir
            }
            val file = dir?.let { File(it, name) }
            if (file == null || '/' in name || name.startsWith(".") || !file.isFile) {
                ctx.status(404)
                return
            }
            ctx.contentType(if (name.endsWith(".m3u8")) "application/vnd.apple.mpegurl" else "video/mp2t")
            ctx.result(file.readBytes())
        }
    }
}
