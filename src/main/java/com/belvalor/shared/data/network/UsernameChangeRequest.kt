/*
 * Requests a new username; the reason is optional and defaults to an empty string.
 */
package com.belvalor.shared.data.network

data class UsernameChangeRequest(val username: String, val reason: String = "")
