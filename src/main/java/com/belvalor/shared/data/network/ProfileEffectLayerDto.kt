package com.belvalor.shared.data.network

/**
 * Every field defaults to empty, zero or false, so a layer with missing fields still deserializes.
 */
data class ProfileEffectLayerDto(
    val asset: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val x: Int = 0,
    val y: Int = 0,
    val zIndex: Int = 0,
    val loop: Boolean = false,
    val start: Int = 0,
    val duration: Int = 0,
    val loopDelay: Int = 0,
)
