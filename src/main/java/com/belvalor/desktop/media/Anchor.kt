package com.belvalor.desktop.media

/**
 * Represents various alignment anchors for positioning.
 */
enum class Anchor {
    /**
     * Declared in reading order across a three-by-three grid.
     */
    TopLeft, Top, TopRight,
    Left, Center, Right,
    BottomLeft, Bottom, BottomRight
}
