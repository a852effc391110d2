/*
 * Holds email-change state; by default nothing is pending or confirmed, times are null and sentTo
 * is empty.
 */
package com.belvalor.shared.data.network

data class EmailChangeStatus(
    val pending: Boolean = false,
    val confirmed: Boolean = false,
    val expiresAt: String? = null,
    val resendAt: String? = null,
    val sentTo: String = "",
)
