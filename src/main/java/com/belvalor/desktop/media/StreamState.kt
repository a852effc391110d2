package com.belvalor.desktop.media

/** Lifecycle state of an active broadcast. */
enum class StreamState { Idle, Connecting, Live, Reconnecting, Failed }
