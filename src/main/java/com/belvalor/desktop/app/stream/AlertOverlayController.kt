/*
 * Exposes a painting callback that hands each frame and this controller to renderAlertFrameOf.
 */
package com.belvalor.desktop.app.stream

import org.bytedeco.javacv.Frame

class AlertOverlayController {
    fun createPaintFrameFunction(): (Frame) -> Unit = ::paint

    private fun paint(frame: Frame) = renderAlertFrameOf(this, frame)
}
