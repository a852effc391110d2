/*
 * Models each outcome of a password reset step as a closed set of results that callers can match
 * exhaustively.
 */
package com.belvalor.shared.data.network

sealed interface ResetResult {
    data class CodeSent(val expiresInSeconds: Int, val resendAfterSeconds: Int) : ResetResult

    data class TooSoon(val retryAfterSeconds: Int) : ResetResult

    /**
     * Its token is what ResetPasswordRequest sends as resetToken.
     */
    data class Verified(val resetToken: String) : ResetResult

    data object PasswordChanged : ResetResult

    data class Failed(val code: String, val message: String) : ResetResult
}
