/*
 * Carries a password plus on/off flags for the code and approval methods.
 */
package com.belvalor.shared.data.network

data class TwoFactorMethodsRequest(
    val password: String,
    val code: Boolean,
    val approval: Boolean
)
