/*
 * Computes the drawing rectangles for split and letterboxed video views and derives a sibling URL;
 * every function is pure and keeps no state.
 */
package com.belvalor.desktop.media

import kotlin.math.min
import org.jetbrains.skia.Rect

object LayoutHelper {
    fun splitRects(width: Int, height: Int, isTopBottom: Boolean): Pair<Rect, Rect> =
        if (isTopBottom) {
            // An odd size splits evenly as floats, so 101 gives 50.5 and 50.5, and the second rect
            // starts exactly where the first ends.
            val mid = height / 2f
            Rect.makeXYWH(0f, 0f, width.toFloat(), mid) to
                Rect.makeXYWH(0f, mid, width.toFloat(), height - mid)
        } else {
            val mid = width / 2f
            Rect.makeXYWH(0f, 0f, mid, height.toFloat()) to
                Rect.makeXYWH(mid, 0f, width - mid, height.toFloat())
        }

    fun fitRect(videoWidth: Int, videoHeight: Int, target: Rect): Rect {
        // The smaller ratio keeps the whole frame inside target: 1920x1080 into 800x800 gives
        // scale 0.4167 and size 800x450, centred with 175 above and below.
        val scale = min(target.width / videoWidth, target.height / videoHeight)
        val w = videoWidth * scale
        val h = videoHeight * scale
        return Rect.makeXYWH(
            target.left + (target.width - w) / 2f,
            target.top + (target.height - h) / 2f,
            w,
            h,
        )
    }

    fun toMixedPath(serverUrl: String): String {
        val queryIndex = serverUrl.indexOf('?')
        val pathPart = if (queryIndex < 0) serverUrl else serverUrl.substring(0, queryIndex)
        val queryPart = if (queryIndex < 0) "" else serverUrl.substring(queryIndex)
        // For example, host/live/?k=1 becomes host/live-mix?k=1, since only slashes before the
        // query are trimmed.
        return pathPart.trimEnd('/') + "-mix" + queryPart
    }
}
