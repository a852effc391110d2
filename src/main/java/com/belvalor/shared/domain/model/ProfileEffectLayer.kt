/*
 * Holds one effect layer's asset, size, position, stacking order and timing; every field defaults
 * to empty, zero or false.
 */
package com.belvalor.shared.domain.model

data class ProfileEffectLayer(
    val asset: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val x: Int = 0,
    val y: Int = 0,
    val zIndex: Int = 0,
    val loop: Boolean = false,
    val start: Int = 0,
    val duration: Int = 0,
    val loopDelay: Int = 0
)
