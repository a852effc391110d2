/*
 * Carries one piece of text as separate ru, en and de strings, each optional at construction.
 */
package com.belvalor.shared.data.network

data class LocalizedText(
    val ru: String = "",
    val en: String = "",
    val de: String = ""
)
