/*
 * Each constant's flags say which edges a drag moves in RectLayout.resizeRect. Move sets no flag
 * and is handled there as a shift of the whole box.
 */
package com.belvalor.desktop.media

/** 8 resize handles plus `Move` (dragging the body itself). */
enum class ResizeHandle(
    val left: Boolean = false,
    val top: Boolean = false,
    val right: Boolean = false,
    val bottom: Boolean = false,
) {
    Move,
    Left(left = true),
    Right(right = true),
    Top(top = true),
    Bottom(bottom = true),
    TopLeft(left = true, top = true),
    TopRight(right = true, top = true),
    BottomLeft(left = true, bottom = true),
    BottomRight(right = true, bottom = true),
}
