/*
 * Request body carrying one two-factor code string.
 */
package com.belvalor.shared.data.network

data class TwoFactorCodeRequest(val code: String)
