/*
 * Holds one text in three language fields, each defaulting to empty.
 */
package com.belvalor.shared.data.network

data class HalloweenText(
    val ru: String = "",
    val en: String = "",
    val de: String = ""
)
