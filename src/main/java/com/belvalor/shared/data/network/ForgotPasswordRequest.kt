/*
 * Carries a required email and a language code that defaults to "ru".
 */
package com.belvalor.shared.data.network

data class ForgotPasswordRequest(
    val email: String,
    val languageCode: String = "ru",
)
