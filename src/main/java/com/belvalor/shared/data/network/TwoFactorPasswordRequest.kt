/*
 * Carries only a password as a request body.
 */
package com.belvalor.shared.data.network

data class TwoFactorPasswordRequest(val password: String)
