/*
 * Poll result with an optional status and AuthResponse, both null by default.
 */
package com.belvalor.shared.data.network

data class TwoFactorPollResponse(val status: String? = null, val auth: AuthResponse? = null)
