/*
 * Describes a GIF category by name and query, which default to empty strings, plus an optional
 * preview URL.
 */
package com.belvalor.shared.data.network

data class GifCategoryDto(
    val name: String = "",
    val query: String = "",
    val previewUrl: String? = null,
)
