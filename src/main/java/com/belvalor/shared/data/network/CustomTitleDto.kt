/*
 * Pairs a title key with its localized name; every field has a default.
 */
package com.belvalor.shared.data.network

data class CustomTitleDto(
    val key: String = "",
    val name: LocalizedText = LocalizedText(),
)
