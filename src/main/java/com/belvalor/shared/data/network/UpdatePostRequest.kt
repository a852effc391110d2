/*
 * Holds new post text and an optional media change.
 */
package com.belvalor.shared.data.network

/**
 * By default changeMedia is false and mediaId is null.
 */
data class UpdatePostRequest(
    val text: String,
    val mediaId: String? = null,
    val changeMedia: Boolean = false,
)
