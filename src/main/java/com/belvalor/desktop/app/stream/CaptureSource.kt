/*
 * Three capture choices; ordinals and values() follow the declaration order.
 */
package com.belvalor.desktop.app.stream

enum class CaptureSource {
    Screen,
    Window,
    Obs,
}
