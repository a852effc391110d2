/*
 * Carries a two-factor challenge's token, expiry and allowed options, and only the two enabled
 * flags have defaults, both true.
 */
package com.belvalor.shared.domain.model

data class TwoFactorChallenge(
    val email: String,
    val challengeToken: String,
    val expiresAt: String,
    val canApprove: Boolean,
    val recoveryAvailableAt: String?,
    val codeEnabled: Boolean = true,
    val approvalEnabled: Boolean = true,
)
