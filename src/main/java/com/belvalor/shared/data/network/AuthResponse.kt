/*
 * Carries an access token with its expiry as text, a refresh token and the user profile. The
 * two-factor fields default to false or null.
 */
package com.belvalor.shared.data.network

import com.belvalor.shared.domain.model.UserProfile

data class AuthResponse(
    val accessToken: String,
    val accessExpiresAt: String,
    val refreshToken: String,
    val user: UserProfile,
    val twoFactorSetupRequired: Boolean = false,
    val trustToken: String? = null,
    val backupCodesLeft: Int? = null,
)
