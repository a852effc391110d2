/*
 * Carries only a required reason string, which has no default.
 */
package com.belvalor.shared.data.network

data class WipeProfileRequest(
    val reason: String,
)
