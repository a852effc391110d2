/*
 * Request body carrying one email value for an email change.
 */
package com.belvalor.shared.data.network

data class ChangeEmailRequest(
    val email: String
)
