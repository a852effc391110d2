/*
 * Holds one sticker's fields, each defaulting to an empty string.
 */
package com.belvalor.shared.data.network

data class StickerDto(
    val id: String = "",
    val token: String = "",
    val emoji: String = "",
    val url: String = "",
    val urlEn: String = "",
)
