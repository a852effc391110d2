/*
 * Records one earlier email address and when it changed; both fields default to empty strings.
 */
package com.belvalor.shared.data.network

data class PastEmail(val email: String = "", val changedAt: String = "")
