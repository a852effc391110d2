/*
 * Carries avatar frame edits, where price, scale and offsets are nullable and the text fields
 * default to blank.
 */
package com.belvalor.shared.data.network

data class UpdateAvatarFrameRequest(
    val title: String = "",
    val price: Int? = null,
    val scale: Float? = null,
    val offsetX: Float? = null,
    val offsetY: Float? = null,
    val category: String = "",
)
