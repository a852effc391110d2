/*
 * Pairs an email address with the code submitted for it; neither field has a default.
 */
package com.belvalor.shared.data.network

data class EmailVerifyRequest(
    val email: String,
    val code: String,
)
