/*
 * Carries a password and a code together as one request payload.
 */
package com.belvalor.shared.data.network

data class TwoFactorDisableRequest(
    val password: String,
    val code: String
)
