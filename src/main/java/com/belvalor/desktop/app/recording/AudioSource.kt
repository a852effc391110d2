/*
 * Each constant flags whether a recording captures system audio, microphone input, or both.
 */
package com.belvalor.desktop.app.recording

enum class AudioSource(val system: Boolean, val mic: Boolean) {
    Both(true, true),
    System(true, false),
    Mic(false, true),
    None(false, false),
}
