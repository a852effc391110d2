/*
 * Holds all sign-up fields for one registration request body; only referralCode has a default, so
 * callers may omit it.
 */
package com.belvalor.shared.data.network

data class RegisterRequest(
    val displayName: String,
    val email: String,
    val password: String,
    val username: String,
    val avatarId: String,
    val coverId: String,
    val birthDate: String,
    val countryCode: String,
    val languageCode: String,
    val acceptedTerms: Boolean,
    val referralCode: String = "",
)
