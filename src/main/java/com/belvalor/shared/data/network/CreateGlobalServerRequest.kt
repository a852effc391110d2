/*
 * Request body for creating a global server; only name, host and port lack defaults, and theme
 * falls back to "social".
 */
package com.belvalor.shared.data.network

data class CreateGlobalServerRequest(
    val name: String,
    val description: String = "",
    val avatarMediaId: String? = null,
    val theme: String = "social",
    val host: String,
    val port: Int,
    val fallbackVersion: String = "",
    val edition: String = ""
)
