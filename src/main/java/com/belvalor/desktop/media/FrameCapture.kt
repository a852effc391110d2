/*
 * Captures the screen through a CaptureSession and composites each grabbed frame with a window
 * stack into one reused four-channel Frame. start must run first: it opens the session, fixes even
 * output dimensions, allocates the buffer and resolves process ids for the given handles.
 * grabFrame returns null before start and after close. The window stack is turned into composition
 * steps at most every 100 ms, and those cached steps are reused for the frames in between.
 */
package com.belvalor.desktop.media

import java.awt.Rectangle
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Frame

class FrameCapture(
    private val fps: Int,
    private val handles: List<Long>,
    private val areas: List<Rectangle>,
    private val screenFactory: (Int, Boolean) -> CaptureSession = { rate, ignoreMouse -> CaptureSession(rate, null, ignoreMouse) },
    private val stackProvider: () -> List<FrameComposer.Layer> = WindowEnumerator::listWindows,
    private val processOf: (Long) -> Int = WindowEnumerator::getProcessId,
    private val clock: () -> Long = System::currentTimeMillis,
) : FrameSource {

    override var width = 0
        private set
    override var height = 0
        private set
    private var screen: CaptureSession? = null
    private var composed: Frame? = null
    private var cachedSteps: List<FrameComposer.Step> = emptyList()
    private var lastStackTime = 0L
    private var blacked = emptySet<Int>()

    override fun start() {
        // With an empty areas list this is true, so the mouse is not ignored.
        val overlaysCaptured = areas.all { ScreenBounds.isCenterOnScreen(it) }
        val grabber = screenFactory(fps, !overlaysCaptured)
        grabber.start()
        screen = grabber
        // For example, a 1081-pixel height becomes 1080.
        width = DimensionRounder.roundToEven(grabber.width)
        height = DimensionRounder.roundToEven(grabber.height)
        composed = Frame(width, height, Frame.DEPTH_UBYTE, 4)
        // Handles whose process id lookup gives 0 are dropped, and duplicate ids collapse in the
        // set.
        blacked = handles.mapNotNull { handle ->
            processOf(handle).takeIf { it != 0 }
        }.toSet()
    }

    @Throws(FFmpegFrameGrabber.Exception::class)
    override fun grabFrame(): Frame? {
        val screen = screen ?: return null
        val mainFrame = screen.grabFrame() ?: return null
        // The same Frame is returned on every call, so the next grab overwrites what the caller
        // holds.
        val dest = composed ?: return null

        // Rebuild the window stack at most every 100 ms.
        val now = clock()
        // The zero check forces a build on the first grab, whatever the clock reads.
        if (now - lastStackTime >= 100L || lastStackTime == 0L) {
            cachedSteps = FrameComposer.buildSteps(stackProvider(), handles.toSet(), blacked)
            lastStackTime = now
        }

        FrameComposer.composeFrame(mainFrame, screen.originX, screen.originY, dest, cachedSteps)
        return dest
    }

    override fun close() {
        runCatching {
            screen?.close()
        }
        // Cleared even when close throws, so later grabs return null.
        screen = null
    }

    private companion object DimensionRounder {
        // Clears the lowest bit, keeping at least 2.
        fun roundToEven(value: Int) = maxOf(2, value and -2)
    }
}
