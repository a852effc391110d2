package com.belvalor.desktop.media

/** One-shot transient status banner. */
data class StreamAlert(val heading: String, val line: String, val accent: Int)
