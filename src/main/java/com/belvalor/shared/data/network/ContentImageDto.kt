/*
 * Pairs an optional media id with a uri string for an image.
 */
package com.belvalor.shared.data.network

data class ContentImageDto(
    val mediaId: String? = null,
    val uri: String = ""
)
