package com.belvalor.shared.data.network

import com.google.gson.JsonParser
import retrofit2.Response

/** Who/what: converts the server envelope into either a decoded payload or ApiException. */
fun <T> ApiEnvelope<T>.requireData(): T {
    // Null data always throws, even without an error object, using the empty_response fallback.
    return data ?: throw ApiException(
        code = error?.code ?: "empty_response",
        message = error?.message ?: "Server returned an empty response"
    )
}

/** Who/what: maps non-2xx responses to ApiException with a stable code and server message. */
fun Response<*>.requireSuccess() {
    if (isSuccessful) return
    // The error body can be read only once, so it is kept as a string here.
    val rawBody = errorBody()?.string().orEmpty()
    // Non-JSON or missing error object yields null instead of throwing, leaving HTTP fallbacks.
    val parsedError = runCatching {
        JsonParser.parseString(rawBody).asJsonObject.getAsJsonObject("error")
    }.getOrNull()
    val code = runCatching { parsedError?.get("code")?.asString }.getOrNull()
        ?.takeIf { it.isNotBlank() } ?: "http_${code()}"
    val message = runCatching { parsedError?.get("message")?.asString }.getOrNull()
        ?.takeIf { it.isNotBlank() } ?: "HTTP ${code()} ${message()}".trim()
    throw ApiException(code, message)
}
