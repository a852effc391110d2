package com.belvalor.desktop.ui.components

import java.awt.Cursor

/**
 * Enum class representing 8 resize handles for window resizing.
 * Includes 4 edge handles (Left, Right, Top, Bottom) and 4 corner handles (TopLeft, TopRight, BottomLeft, BottomRight).
 *
 * @property cursor AWT cursor type for this handle
 * @property left Whether this handle can resize the left edge
 * @property top Whether this handle can resize the top edge
 * @property right Whether this handle can resize the right edge
 * @property bottom Whether this handle can resize the bottom edge
 */
internal enum class ResizeHandle(
    val cursor: Int,
    val left: Boolean = false,
    val top: Boolean = false,
    val right: Boolean = false,
    val bottom: Boolean = false
) {
    // Edge handles
    Left(Cursor.W_RESIZE_CURSOR, left = true),
    /**
     * Each flag marks an edge this handle moves, so an edge handle sets exactly one flag.
     */
    Right(Cursor.E_RESIZE_CURSOR, right = true),
    Top(Cursor.N_RESIZE_CURSOR, top = true),
    Bottom(Cursor.S_RESIZE_CURSOR, bottom = true),

    // Corner handles
    TopLeft(Cursor.NW_RESIZE_CURSOR, left = true, top = true),
    /**
     * A corner handle sets two adjacent flags and never two opposite ones, so left and right are
     * never both moved.
     */
    TopRight(Cursor.NE_RESIZE_CURSOR, top = true, right = true),
    BottomLeft(Cursor.SW_RESIZE_CURSOR, left = true, bottom = true),
    BottomRight(Cursor.SE_RESIZE_CURSOR, right = true, bottom = true)
}
