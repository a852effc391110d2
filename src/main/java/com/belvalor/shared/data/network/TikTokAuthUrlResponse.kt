/*
 * Response carrying a single url string, empty unless supplied.
 */
package com.belvalor.shared.data.network

data class TikTokAuthUrlResponse(
    val url: String = "",
)
