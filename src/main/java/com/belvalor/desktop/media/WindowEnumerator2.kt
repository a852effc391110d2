package com.belvalor.desktop.media

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import java.awt.Rectangle

/**
 * Enumerates visible top-level windows for the capture picker. Backed by the
 * Windows native API via JNA.
 */
object WindowEnumerator2 {

    class WindowInfo2(
        val title: String,
        val area: Rectangle,
        val handle: Long,
    ) {
        override fun toString(): String =
            "Item(title=$title, area=$area, handle=$handle)"

        /**
         * Hash and equality cover title, area and handle together, so they stay consistent with
         * each other.
         */
        override fun hashCode(): Int {
            var result = title.hashCode()
            result = 31 * result + area.hashCode()
            result = 31 * result + handle.hashCode()
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is WindowInfo2) return false
            if (title != other.title) return false
            if (area != other.area) return false
            if (handle != other.handle) return false
            return true
        }
    }

    /**
     * Every visible top-level window with a non-empty title and a size of at
     * least 320x200 that is not parked off-screen, one per distinct title.
     * Returns an empty list when enumeration fails.
     */
    fun listWindows(): List<WindowInfo2> = runCatching<List<WindowInfo2>> {
        val user32 = User32.INSTANCE
        val results = mutableListOf<WindowInfo2>()

        // Returning true from the callback keeps enumeration going; every rejected window returns
        // true so it is skipped rather than ending the walk.
        user32.EnumWindows({ hwnd, _ ->
            if (!user32.IsWindowVisible(hwnd)) return@EnumWindows true
            // Titles longer than 255 characters come back truncated to fit this buffer.
            val titleBuffer = CharArray(256)
            val titleLen = user32.GetWindowText(hwnd, titleBuffer, titleBuffer.size)
            val r = WinDef.RECT()
            if (titleLen <= 0 || !user32.GetWindowRect(hwnd, r)) return@EnumWindows true
            val width = r.right - r.left
            val height = r.bottom - r.top
            // Skip small windows and minimized ones parked far off-screen.
            if (width < 320 || height < 200 || r.left <= -16000) return@EnumWindows true
            results += WindowInfo2(
                title = String(titleBuffer, 0, titleLen),
                area = Rectangle(maxOf(r.left, 0), maxOf(r.top, 0), width, height),
                handle = Pointer.nativeValue(hwnd.pointer),
            )
            true
        }, null)

        // Deduplicate by title.
        val seenTitles = HashSet<String>()
        // HashSet.add returns false on repeats, so only the first window with each title survives,
        // in enumeration order.
        results.filter { seenTitles.add(it.title) }
    }.getOrNull() ?: emptyList()
}
