package com.belvalor.desktop.media.rtc

/** A capture source: [window] = a window rather than a whole screen. */
data class ScreenChoice(val id: Long, val title: String, val window: Boolean)
