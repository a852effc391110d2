/*
 * Wraps a single url string, which defaults to empty when omitted.
 */
package com.belvalor.shared.data.network

data class AuthUrlResponse(val url: String = "")
