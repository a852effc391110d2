/*
 * Password change request pairing a stepUpToken with the password.
 */
package com.belvalor.shared.data.network

data class ChangePasswordRequest(
    val stepUpToken: String,
    val password: String
)
