/*
 * Describes imported media by id, optional URI, content type, width and height, defaulting to
 * empty or zero.
 */
package com.belvalor.shared.data.network

data class GifImportResponse(
    val mediaId: String = "",
    val uri: String? = null,
    val contentType: String = "",
    val width: Int = 0,
    val height: Int = 0,
)
