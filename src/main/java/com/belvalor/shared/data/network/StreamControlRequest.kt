/*
 * Stream settings to change; each field is nullable and defaults to null.
 */
package com.belvalor.shared.data.network

data class StreamControlRequest(
    val title: String? = null,
    val category: String? = null,
    val chatSlowSeconds: Int? = null,
    val chatFollowersOnly: Boolean? = null,
)
