package com.belvalor.desktop.media

import kotlin.math.roundToInt

/** Geometry helpers for the overlay preview:
 *  - clampRect enforces a minimum size and keeps the rect fully inside 0..1.
 *  - resizeRect resolves a drag against one of 8 handles (edges/corners) or a move.
 *  - fromAspect/fitInto place a rect according to an anchor on a canvas of a given size.
 *  - toPixelBounds converts normalized (0..1) coordinates to integer pixel bounds
 *    for a given render resolution, clamped so the result never overflows the canvas. */
object RectLayout {

    private const val MIN_W = 0.08f
    private const val MIN_H = 0.045f

    /**
     * Size is clamped before position so x and y can be limited to 1 - w and 1 - h; e.g. w=0.3,
     * x=0.9 gives x=0.7.
     */
    fun clampRect(r: AlertBox): AlertBox {
        val w = r.w.coerceIn(MIN_W, 1f)
        val h = r.h.coerceIn(MIN_H, 1f)
        val x = r.x.coerceIn(0f, 1f - w)
        val y = r.y.coerceIn(0f, 1f - h)
        return AlertBox(x, y, w, h)
    }

    fun resizeRect(r: AlertBox, handle: ResizeHandle, dx: Float, dy: Float): AlertBox {
        // Move changes only position; clampRect then keeps the size and pushes the rect back
        // inside.
        if (handle == ResizeHandle.Move) return clampRect(r.copy(x = r.x + dx, y = r.y + dy))
        var l = r.x
        var t = r.y
        var rr = r.x + r.w
        var b = r.y + r.h
        // Each edge stops MIN_W or MIN_H short of the opposite one, so a drag can never invert the
        // rect.
        if (handle.left) l = (l + dx).coerceIn(0f, rr - MIN_W)
        if (handle.right) rr = (rr + dx).coerceIn(l + MIN_W, 1f)
        if (handle.top) t = (t + dy).coerceIn(0f, b - MIN_H)
        if (handle.bottom) b = (b + dy).coerceIn(t + MIN_H, 1f)
        return clampRect(AlertBox(l, t, rr - l, b - t))
    }

    fun fromAspect(anchor: Anchor, scale: Float, width: Int = 1920, height: Int = 1080): AlertBox {
        val w = AlertRenderer.fontSize(width, height, scale)
        val h = AlertRenderer.iconSize(w)
        val (x, y) = AlertRenderer.anchorPosition(anchor, width, height, w, h)
        return clampRect(
            AlertBox(
                x.toFloat() / width,
                y.toFloat() / height,
                w.toFloat() / width,
                h.toFloat() / height,
            )
        )
    }

    /** Keeps [r]'s size and re-derives x/y from [anchor] on a canvas of the given size,
     *  then clamps the result. */
    fun fitInto(r: AlertBox, anchor: Anchor, width: Int = 1920, height: Int = 1080): AlertBox {
        val bounds = r
        // Size is rounded to whole pixels because anchorPosition works in integer pixels.
        val w = (bounds.w * width).roundToInt()
        val h = (bounds.h * height).roundToInt()
        val (px, py) = AlertRenderer.anchorPosition(anchor, width, height, w, h)
        return clampRect(r.copy(x = px.toFloat() / width, y = py.toFloat() / height))
    }

    /** Converts to integer pixel bounds [x, y, w, h] for the given canvas size, with a
     *  minimum of 60x24 px (or the canvas size when it is smaller). */
    fun toPixelBounds(r: AlertBox, width: Int, height: Int): IntArray {
        // The minimum is capped by the canvas, so the coerceIn range stays valid on canvases under
        // 60x24 px.
        val w = (r.w * width).roundToInt().coerceIn(minOf(60, width), width)
        val h = (r.h * height).roundToInt().coerceIn(minOf(24, height), height)
        // x is computed after w so the box ends inside the canvas; e.g. width 100, w 60, x 0.8
        // gives 80 clamped to 40.
        val x = (r.x * width).roundToInt().coerceIn(0, width - w)
        val y = (r.y * height).roundToInt().coerceIn(0, height - h)
        return intArrayOf(x, y, w, h)
    }
}
