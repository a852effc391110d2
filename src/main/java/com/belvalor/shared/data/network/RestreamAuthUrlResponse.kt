/*
 * Wraps a single url string that defaults to empty.
 */
package com.belvalor.shared.data.network

data class RestreamAuthUrlResponse(
    val url: String = "",
)
