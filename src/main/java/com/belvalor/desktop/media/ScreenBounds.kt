/*
 * Reports whether a rectangle's center lies inside a screen rectangle at the origin, sized from
 * two Win32 system metrics.
 */
package com.belvalor.desktop.media

import com.sun.jna.platform.win32.User32
import java.awt.Rectangle

object ScreenBounds {
    fun isCenterOnScreen(window: Rectangle): Boolean {
        // Any failure counts as on screen.
        return runCatching {
            val user = User32.INSTANCE
            val screen = Rectangle(0, 0, user.GetSystemMetrics(0), user.GetSystemMetrics(1))
            val cx = window.x + window.width / 2
            val cy = window.y + window.height / 2
            screen.contains(cx, cy)
        }.getOrDefault(true)
    }
}
