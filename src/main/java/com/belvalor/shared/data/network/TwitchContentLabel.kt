/*
 * Pairs a content label id with its description; both default to empty.
 */
package com.belvalor.shared.data.network

data class TwitchContentLabel(
    val id: String = "",

    val description: String = ""
)
