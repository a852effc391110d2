/*
 * Carries an access token, its expiry as text and a refresh token, none with a default.
 */
package com.belvalor.shared.data.network

data class TokenResponse(
    val accessToken: String,
    val accessExpiresAt: String,
    val refreshToken: String
)
