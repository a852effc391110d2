/*
 * Describes one stream frame: names in three languages, price, two image URLs, and owned and
 * equipped flags; every field defaults to null.
 */
package com.belvalor.shared.data.avatarframes

data class StreamFrameDto(
    val id: String? = null,
    val nameRu: String? = null,
    val nameEn: String? = null,
    val nameDe: String? = null,
    val price: Int? = null,
    val landscapeUrl: String? = null,
    val portraitUrl: String? = null,
    val owned: Boolean? = null,
    val equipped: Boolean? = null,
)
