/*
 * Carries one stream game's names in three languages; all-default properties allow building it
 * without arguments.
 */
package com.belvalor.shared.data.network

data class StreamGameDto(
    val id: String = "",
    val nameRu: String = "",
    val nameEn: String = "",
    val nameDe: String = "",
    val color: String = "#6D5BD0",
    val badge: String = "?",
    val cover: String = "",
    val other: Boolean = false
)
