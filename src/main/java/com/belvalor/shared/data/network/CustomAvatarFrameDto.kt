/*
 * Holds an avatar frame's id, title, asset, price and placement; every field has a default: scale
 * 1, zero offsets, not animated.
 */
package com.belvalor.shared.data.network

data class CustomAvatarFrameDto(
    val id: String = "",
    val title: String = "",
    val assetUri: String = "",
    val price: Int = 0,
    val scale: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val animated: Boolean = false
)
