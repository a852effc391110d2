/*
 * Pairs a required key with three names that default to empty.
 */
package com.belvalor.shared.data.network

data class GrantTitleRequest(
    val key: String,
    val nameRu: String = "",
    val nameEn: String = "",
    val nameDe: String = ""
)
