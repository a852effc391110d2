/*
 * Sets native Win32 window flags on an AWT window through JNA, keeping it above other windows or
 * letting mouse input pass through it. Each method does nothing when no native handle is found or
 * a call fails.
 */
package com.belvalor.desktop.overlay

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import java.awt.Window

object WindowStyler {
    private fun findHwnd(window: Window): WinDef.HWND? =
        runCatching { Native.getComponentPointer(window)?.let { WinDef.HWND(it) } }.getOrNull()

    fun setTopmost(window: Window) {
        val hwnd = findHwnd(window) ?: return
        runCatching {
            User32.INSTANCE.SetWindowPos(
                hwnd,
                WinDef.HWND(Pointer.createConstant(-1)),
                0, 0, 0, 0,
                0x0002 or 0x0001 or 0x0010, // NOMOVE | NOSIZE | NOACTIVATE
            )
        }
    }

    fun setClickThrough(window: Window, enabled: Boolean) {
        val hwnd = findHwnd(window) ?: return
        runCatching {
            val user32 = User32.INSTANCE
            // -20 is GWL_EXSTYLE, the extended window style index.
            val style = user32.GetWindowLong(hwnd, -20)
            val transparent = 0x00000020
            val toolWindow = 0x00000080
            val layered = 0x00080000
            val next = if (enabled) (style or transparent or toolWindow or layered)
            else (style and transparent.inv()) or toolWindow
            if (next != style) user32.SetWindowLong(hwnd, -20, next)
        }
    }
}
