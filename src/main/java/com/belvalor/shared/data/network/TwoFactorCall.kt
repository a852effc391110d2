/*
 * Callers can branch exhaustively on Ok or Failed.
 */
package com.belvalor.shared.data.network

/**
 * Sealed result for two-factor verification calls.
 */
sealed interface TwoFactorCall<out T> {
    data class Ok<out T>(val value: T) : TwoFactorCall<T>
    /**
     * Failed extends TwoFactorCall<Nothing>, so covariance lets it stand for any result type.
     */
    data class Failed(
        val code: String,
        val message: String,
        val retryAfterSeconds: Int? = null,
    ) : TwoFactorCall<Nothing>
}
