/*
 * Carries the email, reset token and new password, with language defaulting to "ru".
 */
package com.belvalor.shared.data.network

data class ResetPasswordRequest(
    val email: String,
    val resetToken: String,
    val password: String,
    val languageCode: String = "ru",
)
