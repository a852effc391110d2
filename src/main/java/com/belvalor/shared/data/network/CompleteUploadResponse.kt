/*
 * Returns completion details for an uploaded media item, with durationMs defaulting to zero.
 */
package com.belvalor.shared.data.network

data class CompleteUploadResponse(
    val mediaId: String,
    val objectKey: String,
    val purpose: String,
    val durationMs: Int = 0,
)
