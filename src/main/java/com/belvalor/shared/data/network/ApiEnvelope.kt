/*
 * Generic server reply; requireData returns data, or throws ApiException built from error when
 * data is null.
 */
package com.belvalor.shared.data.network

data class ApiEnvelope<T>(
    val data: T? = null,
    val error: ApiError? = null
)
