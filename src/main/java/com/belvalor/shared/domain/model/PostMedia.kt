/*
 * Describes one media item: its URI, optional thumbnail URI and content type.
 */
package com.belvalor.shared.domain.model

data class PostMedia(
    val uri: String = "",
    val thumbnailUri: String? = null,
    val contentType: String = ""
)
