package com.belvalor.shared.data.network

/**
 * Email change response whose email defaults to an empty string.
 */
data class ChangeEmailResponse(
    val email: String = ""
)
