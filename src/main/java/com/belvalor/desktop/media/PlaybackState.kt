package com.belvalor.desktop.media

/** The player's high-level state. */
enum class PlaybackState { Idle, Connecting, Playing, Buffering, Paused, Ended, Failed }
