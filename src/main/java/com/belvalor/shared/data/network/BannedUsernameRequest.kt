/*
 * Request naming a username to ban; reason and replacement default to empty strings.
 */
package com.belvalor.shared.data.network

data class BannedUsernameRequest(
    val username: String,
    val reason: String = "",
    val replacement: String = "",
)
