/*
 * Carries one Google ID token, required since it has no default.
 */
package com.belvalor.shared.data.network

data class GoogleSignInRequest(
    val idToken: String
)
