package com.belvalor.desktop.ui.components

/**
 * State of a picture upload: its [progress] (null while unknown) and whether
 * it is [done] or has [failed].
 */
data class PictureUpload(
    val progress: Float?,
    val done: Boolean = false,
    val failed: Boolean = false,
)
