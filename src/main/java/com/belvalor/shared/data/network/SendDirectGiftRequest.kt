/*
 * Carries a gift code, message text, anonymity flag and client id.
 */
package com.belvalor.shared.data.network

data class SendDirectGiftRequest(
    val code: String,
    val text: String,
    val anonymous: Boolean,
    val clientId: String,
)
