/*
 * holds a reset token, which defaults to an empty string when omitted.
 */
package com.belvalor.shared.data.network

data class VerifyResetResponse(
    val resetToken: String = "",
)
