/*
 * Carries the media id, object key, upload URL and maximum byte size, none with defaults.
 */
package com.belvalor.shared.data.network

data class PresignResponse(val mediaId: String, val objectKey: String, val uploadUrl: String, val maxBytes: Long)
