package com.belvalor.desktop.ui.components

/**
 * A collection of one or more SVG `path` data strings (the `d="…"` attribute)
 * that [PkIcon] draws together as one icon.
 */
class IconPaths(val paths: List<String>) {
    /**
     * Lets single-path icons be written as IconPaths("M0 0h24").
     */
    constructor(vararg paths: String) : this(paths.toList())
}
