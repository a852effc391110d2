/*
 * Collects visible, uncloaked, non-minimized top-level windows through Win32 enumeration and
 * returns them as FrameComposer layers with handle, process id, class name and bounds.
 * DwmGetWindowAttribute is looked up once; when present, it supplies both the cloak check and the
 * frame bounds. Without it, no window is treated as cloaked and bounds come from GetWindowRect.
 */
package com.belvalor.desktop.media

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import java.awt.Rectangle
import kotlin.math.max

/**
 * Enumerates visible top-level windows using JNA/Win32.
 */
object WindowEnumerator {
    private val dwmFunction: Lazy<Function?> = lazy { loadDwmFunction() }

    /** List all visible windows with their bounds and class names. */
    fun listWindows(): List<FrameComposer.Layer> {
        return runCatching {
            val user = User32.INSTANCE
            val result = ArrayList<FrameComposer.Layer>()
            // One buffer is reused for every window's class name, so longer names are cut to its
            // size.
            val buf = CharArray(128)
            // A failure during enumeration yields an empty list rather than a partial one.
            user.EnumWindows({ hwnd, data -> visitWindow(user, buf, result, hwnd, data) }, null)
            result
        }.getOrDefault(emptyList())
    }

    private fun visitWindow(
        user: User32,
        buf: CharArray,
        result: MutableList<FrameComposer.Layer>,
        hwnd: WinDef.HWND,
        data: Pointer?
    ): Boolean {
        // Returning true keeps the enumeration going, so rejected windows are simply skipped.
        if (!user.IsWindowVisible(hwnd)) return true
        if (isCloaked(hwnd)) return true
        val bounds = getFrameBounds(hwnd) ?: return true
        // Minimized windows are parked far off-screen
        if (bounds.x <= -30000 || bounds.width <= 0 || bounds.height <= 0) return true
        val pid = IntByReference()
        user.GetWindowThreadProcessId(hwnd, pid)
        // max keeps the character count from going negative before the String is built.
        val length = user.GetClassName(hwnd, buf, buf.size)
        result.add(
            FrameComposer.Layer(
                handle = Pointer.nativeValue(hwnd.pointer),
                process = pid.value,
                className = String(buf, 0, max(0, length)),
                area = bounds,
            )
        )
        return true
    }

    /**
     * Returns 0 on failure; buildSteps never counts process 0 as own.
     */
    fun getProcessId(hwndLong: Long): Int = runCatching {
        val pid = IntByReference()
        User32.INSTANCE.GetWindowThreadProcessId(WinDef.HWND(Pointer(hwndLong)), pid)
        pid.value
    }.getOrDefault(0)

    private fun isCloaked(hwnd: WinDef.HWND): Boolean {
        val dwm = dwmFunction.value ?: return false
        val flag = IntByReference()
        return runCatching {
            // 14 = DWMWA_CLOAKED
            dwm.invokeInt(arrayOf(hwnd, 14, flag, 4)) == 0 && flag.value != 0
        }.getOrDefault(false)
    }

    private fun getFrameBounds(hwnd: WinDef.HWND): Rectangle? {
        val dwm = dwmFunction.value
        if (dwm != null) {
            val buffer = Memory(16)
            val ok = runCatching {
                // 9 = DWMWA_EXTENDED_FRAME_BOUNDS
                dwm.invokeInt(arrayOf(hwnd, 9, buffer, 16)) == 0
            }.getOrDefault(false)
            if (ok) {
                val left = buffer.getInt(0)
                val top = buffer.getInt(4)
                val right = buffer.getInt(8)
                val bottom = buffer.getInt(12)
                // The buffer holds left, top, right and bottom as 32-bit ints; for example, left
                // 10 and right 110 give a width of 100.
                return Rectangle(left, top, right - left, bottom - top)
            }
        }
        val rect = WinDef.RECT()
        // A null result makes visitWindow skip the window.
        if (!User32.INSTANCE.GetWindowRect(hwnd, rect)) return null
        return Rectangle(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top)
    }

    private fun loadDwmFunction(): Function? = runCatching {
        Function.getFunction("dwmapi", "DwmGetWindowAttribute")
    }.getOrNull()
}
