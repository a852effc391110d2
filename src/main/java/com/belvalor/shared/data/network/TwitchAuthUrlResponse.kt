/*
 * Carries one authorization URL string, empty by default.
 */
package com.belvalor.shared.data.network

data class TwitchAuthUrlResponse(
    val url: String = ""
)
