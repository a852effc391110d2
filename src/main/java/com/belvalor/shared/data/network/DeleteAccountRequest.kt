/*
 * Request body carrying the password sent when an account is deleted.
 */
package com.belvalor.shared.data.network

data class DeleteAccountRequest(
    val password: String
)
