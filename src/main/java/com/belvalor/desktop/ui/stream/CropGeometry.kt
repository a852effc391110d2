/*
 * Pure geometry for the stream alert editor, with no state of its own. letterboxRect finds where
 * the video content sits inside its box, and denormalizeRect converts the normalized alert box
 * into pixels within that area. hitTest then decides which handle the pointer is on, and
 * handleCode turns that handle into a cursor code. dragRect divides pointer deltas by the same
 * rect's size before RectLayout applies them, so every caller must pass the rect that
 * letterboxRect produced for the current box size.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import com.belvalor.desktop.media.AlertBox
import com.belvalor.desktop.media.RectLayout
import com.belvalor.desktop.media.ResizeHandle
import kotlin.math.abs

internal object CropGeometry {
    // Fits content of the given size into the box, centred; 16:9 when the content size is unknown
    fun letterboxRect(width: Float, height: Float, contentWidth: Int, contentHeight: Int): Rect {
        // A non-positive dimension on either axis counts as an unknown size, which also avoids
        // dividing by zero.
        val aspect = if (contentWidth > 0 && contentHeight > 0) {
            contentWidth.toFloat() / contentHeight.toFloat()
        } else {
            16f / 9f
        }
        val boxAspect = width / height
        // A box wider than the content keeps the full height and narrows the width; otherwise it
        // keeps the full width. For example, a 1000x500 box with 1920x1080 content gives 888.9x500
        // at left 55.6, top 0.
        val renderedWidth = if (boxAspect > aspect) height * aspect else width
        val renderedHeight = if (boxAspect > aspect) height else width / aspect
        val left = (width - renderedWidth) / 2f
        val top = (height - renderedHeight) / 2f
        return Rect(Offset(left, top), Size(renderedWidth, renderedHeight))
    }

    /**
     * Box fields are fractions of the rect. With rect left 100 and width 800, box x 0.25 and w 0.5
     * give a pixel left of 300 and a width of 400; y and h scale by the rect height in the same
     * way.
     */
    fun denormalizeRect(box: AlertBox, rect: Rect): Rect {
        val left = rect.left + box.x.toFloat() * (rect.right - rect.left)
        val top = rect.top + box.y.toFloat() * (rect.bottom - rect.top)
        val width = box.w.toFloat() * (rect.right - rect.left)
        val height = box.h.toFloat() * (rect.bottom - rect.top)
        return Rect(Offset(left, top), Size(width, height))
    }

    // Edges and corners within the tolerance win over moving the whole rect
    fun hitTest(rect: Rect, position: Offset, tolerance: Float): ResizeHandle? {
        // Each edge flag compares only one axis, and the inside check below limits them to the
        // rect grown by the tolerance on every side.
        val left = abs(position.x - rect.left) <= tolerance
        val right = abs(position.x - rect.right) <= tolerance
        val top = abs(position.y - rect.top) <= tolerance
        val bottom = abs(position.y - rect.bottom) <= tolerance
        val inside = position.x >= rect.left - tolerance && position.x <= rect.right + tolerance &&
            position.y >= rect.top - tolerance && position.y <= rect.bottom + tolerance
        if (!inside) return null
        // Corners are checked before single edges, so a point near two edges resizes both. With
        // rect 0..100 and tolerance 8, (5,5) maps to TopLeft and (5,50) maps to Left.
        return when {
            top && left -> ResizeHandle.TopLeft
            top && right -> ResizeHandle.TopRight
            bottom && left -> ResizeHandle.BottomLeft
            bottom && right -> ResizeHandle.BottomRight
            left -> ResizeHandle.Left
            right -> ResizeHandle.Right
            top -> ResizeHandle.Top
            bottom -> ResizeHandle.Bottom
            // This branch is reached only when no edge flag is set, and Rect.contains excludes the
            // right and bottom boundaries.
            rect.contains(position) -> ResizeHandle.Move
            else -> null
        }
    }

    // java.awt.Cursor type for the handle
    fun handleCode(handle: ResizeHandle?): Int = when (handle) {
        // Each ResizeHandle value has its own branch with no else, so adding a new handle stops
        // this when from compiling until the handle is mapped.
        null -> 0
        ResizeHandle.TopLeft -> 6
        ResizeHandle.TopRight -> 7
        ResizeHandle.BottomLeft -> 4
        ResizeHandle.BottomRight -> 5
        ResizeHandle.Left -> 10
        ResizeHandle.Right -> 11
        ResizeHandle.Top -> 8
        ResizeHandle.Bottom -> 9
        ResizeHandle.Move -> 13
    }

    // Moves or resizes the box by a pointer delta in pixels of the frame rect
    fun dragRect(box: AlertBox, rect: Rect, handle: ResizeHandle, delta: Offset): AlertBox =
        RectLayout.resizeRect(box, handle, delta.x / (rect.right - rect.left), delta.y / (rect.bottom - rect.top))
}
