/*
 * Holds a step-up token and its expiry in seconds, defaulting to empty and zero.
 */
package com.belvalor.shared.data.network

data class StepUpToken(
    val token: String = "",
    val expiresInSeconds: Int = 0
)
