/*
 * Carries an email with a language code that defaults to "ru" when omitted.
 */
package com.belvalor.shared.data.network

data class EmailCodeRequest(
    val email: String,
    val languageCode: String = "ru",
)
