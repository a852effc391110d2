/*
 * Carries email and password credentials; both are required and have no defaults.
 */
package com.belvalor.shared.data.network

data class LoginRequest(
    val email: String,
    val password: String
)
