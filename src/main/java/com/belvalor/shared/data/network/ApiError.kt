/*
 * Error code and message from an envelope; requireData copies them into ApiException, substituting
 * defaults when error is absent.
 */
package com.belvalor.shared.data.network

data class ApiError(
    val code: String = "",
    val message: String = ""
)
