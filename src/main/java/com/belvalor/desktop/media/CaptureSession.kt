package com.belvalor.desktop.media

import com.sun.jna.platform.win32.User32
import java.awt.Rectangle
import org.bytedeco.ffmpeg.global.avfilter
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Frame
import org.bytedeco.javacv.FrameGrabber

/**
 * Opens a screen grabber on start and hands out its frames; width, height and origin are only
 * meaningful after start succeeds.
 */
class CaptureSession(
    private val fps: Int,
    private val area: Rectangle?,
    private val preferGdi: Boolean = false,
) : FrameSource {
    private var grabber: FFmpegFrameGrabber? = null
    private val isWindows = System.getProperty("os.name").orEmpty().startsWith("Windows")
    override var width: Int = 0
        private set
    override var height: Int = 0
        private set
    private var backend: String = ""
    var originX: Int = 0
        private set
    var originY: Int = 0
        private set

    override fun start() {
        NativeSetup.configure()
        FFmpegFrameGrabber.tryLoad()
        // With preferGdi the duplication backend is never tried.
        val candidates = if (preferGdi) {
            listOf("gdi" to ::gdi)
        } else {
            // Desktop Duplication first, GDI as the fallback
            listOf("duplication" to ::duplication, "gdi" to ::gdi)
        }
        // Keeps the most recent failure, so the error thrown when every backend fails is the last
        // backend's.
        var lastError: Throwable? = null
        for ((name, create) in candidates) {
            // A backend that cannot even be built is skipped without anything to release.
            val candidate = try {
                create()
            } catch (e: Throwable) {
                lastError = e
                continue
            }
            // A grabber is kept only if it starts and reports a real frame
            // size; otherwise it is released and the next backend is tried
            try {
                candidate.startUnsafe()
                check(candidate.imageWidth > 0 && candidate.imageHeight > 0) {
                    "The screen cannot be captured right now"
                }
            } catch (e: Throwable) {
                lastError = e
                runCatching { candidate.release() }
                continue
            }
            grabber = candidate
            backend = name
            width = candidate.imageWidth
            height = candidate.imageHeight
            // with gdigrab and no crop the frame covers the virtual desktop,
            // so its origin is the virtual screen's
            if (name == "gdi" && area == null && isWindows) {
                originX = User32.INSTANCE.GetSystemMetrics(76)
                originY = User32.INSTANCE.GetSystemMetrics(77)
            }
            return
        }
        // Reached only if no backend started; the fallback message appears only when the candidate
        // list is empty.
        throw lastError ?: IllegalStateException("No way to capture the screen")
    }

    private fun configureGrabber(instance: FFmpegFrameGrabber): FFmpegFrameGrabber = instance.apply {
        imageMode = FrameGrabber.ImageMode.COLOR
        // Requested pixel format code for converted frames, applied to both backends.
        pixelFormat = 28
    }

    private fun duplication(): FFmpegFrameGrabber {
        // Checked up front so a build without this filter fails fast and GDI is tried instead.
        val available = org.bytedeco.ffmpeg.global.avfilter.avfilter_get_by_name("ddagrab") != null
        if (!available) throw IllegalStateException("ddagrab is not in this build")
        // ddagrab captures the main monitor: with a crop, the window is
        // clipped to it and must lie on it
        val clipped = area?.let {
            // Zero metric indexes make the bounds start at 0,0 with the primary screen's size.
            MediaMath.clipRegion(it, computeCaptureArea(0, 0, 0, 1))
                ?: throw IllegalStateException("The window is not on the main monitor")
        }
        // the frame is downloaded from the GPU and converted to bgra at the
        // end of the filterchain
        val crop = clipped?.let { ":offset_x=${it.x}:offset_y=${it.y}:video_size=${it.width}x${it.height}" }.orEmpty()
        // Without a crop the filter uses its own default capture size.
        val rendered = "ddagrab=framerate=$fps$crop,hwdownload,format=bgra"
        return configureGrabber(FFmpegFrameGrabber(rendered).apply { format = "lavfi" })
    }

    /**
     * The same metric indexes give the origin of the frame start computes when there is no crop.
     */
    private fun gdi(): FFmpegFrameGrabber = configureGrabber(FFmpegFrameGrabber(if (isWindows) "desktop" else System.getenv("DISPLAY") ?: ":0")).apply {
        // Off Windows the X display is grabbed with x11grab instead of gdigrab.
        format = if (isWindows) "gdigrab" else "x11grab"
        setOption("framerate", fps.toString())
        if (area != null) {
            // The crop is clipped to the virtual desktop bounds; a window wholly outside them
            // fails this backend.
            val clipped = if (!isWindows) area else MediaMath.clipRegion(area, computeCaptureArea(76, 77, 78, 79))
                ?: throw IllegalStateException("The window is off the screen")
            setOption(if (isWindows) "offset_x" else "grab_x", clipped.x.toString())
            setOption(if (isWindows) "offset_y" else "grab_y", clipped.y.toString())
            setOption("video_size", "${clipped.width}x${clipped.height}")
        }
    }

    /**
     * Returns null before start or after close.
     */
    override fun grabFrame(): Frame? = grabber?.grabImage()

    /**
     * An index of 0 means that coordinate is 0 rather than queried.
     */
    private fun computeCaptureArea(xMetric: Int, yMetric: Int, widthMetric: Int, heightMetric: Int): Rectangle {
        return Rectangle(
            if (xMetric != 0) User32.INSTANCE.GetSystemMetrics(xMetric) else 0,
            if (yMetric != 0) User32.INSTANCE.GetSystemMetrics(yMetric) else 0,
            User32.INSTANCE.GetSystemMetrics(widthMetric),
            User32.INSTANCE.GetSystemMetrics(heightMetric),
        )
    }

    override fun close() {
        // both calls guarded separately, so release still runs if stop fails
        runCatching { grabber?.stop() }
        runCatching { grabber?.release() }
        // Cleared so a later grabFrame returns null instead of touching a released grabber.
        grabber = null
    }
}
