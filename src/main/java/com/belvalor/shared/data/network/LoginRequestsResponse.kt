/*
 * Wraps a list of login request items; the list itself may be null.
 */
package com.belvalor.shared.data.network

data class LoginRequestsResponse(
    val items: List<LoginRequestItem>? = null
)
