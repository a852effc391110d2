/*
 * Holds two counts in seconds, defaulting to 180 for expiry and 60 before resend.
 */
package com.belvalor.shared.data.network

data class ForgotPasswordResponse(
    val expiresInSeconds: Int = 180,
    val resendAfterSeconds: Int = 60,
)
