/*
 * Outcomes of a login attempt; being sealed, a when over them can cover every case.
 */
package com.belvalor.shared.domain.model

sealed interface LoginResult {
    data class Success(val profile: UserProfile) : LoginResult

    data class TwoFactorRequired(val challenge: TwoFactorChallenge) : LoginResult

    /**
     * Attempt counters default to 0 used out of 5 allowed, and Locked uses the same defaults.
     */
    data class InvalidCredentials(
        val attempts: Int = 0,
        val maxAttempts: Int = 5,
    ) : LoginResult

    data class Locked(
        val lockedUntil: String,
        val attempts: Int = 0,
        val maxAttempts: Int = 5,
    ) : LoginResult

    data class Banned(
        val reason: String,
        val bannedUntil: String?,
        val appealDeadline: String,
        val appealToken: String,
        val appealStatus: String = "none",
    ) : LoginResult
}
