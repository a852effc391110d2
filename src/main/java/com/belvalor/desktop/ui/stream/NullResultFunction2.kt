package com.belvalor.desktop.ui.stream

/** Always returns null, whatever the receiver. */
fun Any?.toNull(): Nothing? = null
