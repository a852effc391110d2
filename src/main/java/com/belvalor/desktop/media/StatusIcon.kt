/*
 * Selects which symbol StatusIconRenderer draws and its accent color.
 */
package com.belvalor.desktop.media

enum class StatusIcon {
    /** Pause icon: two bars. */
    Pause,

    /** Privacy icon: a ring with a slash. */
    Privacy,
}
