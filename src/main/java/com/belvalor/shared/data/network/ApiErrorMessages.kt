package com.belvalor.shared.data.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.WeakHashMap
import retrofit2.HttpException

/**
 * Default client cap on posts per day.
 */
const val DAILY_POST_LIMIT = 20

/**
 * Pull the raw `error.code` string from a thrown [Throwable] for matching against
 * named error codes.
 *
 * For [ApiException] we read `code`, hiding blank codes and codes starting with
 * `http_`. We fall back to the raw error body for calls that surface [HttpException].
 */
fun Throwable.serverErrorCode(): String? = when (this) {
    is ApiException -> code.takeUnless { it.isBlank() || it.startsWith("http_") }
    is HttpException -> parsedServerError().first
    else -> null
}

/**
 * Return the raw `error.code` string for app-owned error handling.
 *
 * For [ApiException] this hides blank codes and codes starting with `http_`, like
 * [serverErrorCode]. For [HttpException] it only hides a blank code, so an
 * `error.code` such as `"http_500"` read from the error body is still returned.
 */
fun Throwable.apiErrorCode(): String? = when (this) {
    is ApiException -> code.takeUnless { it.isBlank() || it.startsWith("http_") }
    is HttpException -> parsedServerError().first?.takeUnless { it.isBlank() }
    else -> null
}

/**
 * Pull the human `error.message` the backend supplied (if any).
 */
fun Throwable.serverErrorMessage(): String? = when (this) {
    is ApiException -> message?.takeUnless { it.isBlank() || it.startsWith("HTTP ") }
    is HttpException -> parsedServerError().second
    else -> null
}

/**
 * Pull the `error.details` JsonObject from a thrown [Throwable], if present.
 */
fun Throwable.serverErrorDetails(): JsonObject? = when (this) {
    is HttpException -> parsedServerErrorBody().details
    else -> null
}

/**
 * Entries are weak so they are dropped once the exception itself is no longer referenced.
 */
private val parsedErrorCache = WeakHashMap<HttpException, ParsedServerError>()

/**
 * The pair is ordered as code first, then message.
 */
private fun HttpException.parsedServerError(): Pair<String?, String?> = parsedServerErrorBody().let {
    it.code to it.message
}

// Parses the error body once per exception; unreadable or malformed bodies yield an empty result.
private fun HttpException.parsedServerErrorBody(): ParsedServerError = parsedErrorCache.getOrPut(this) {
    // The error body stream can only be read once, so caching the result lets later calls see the
    // same values. A read failure becomes an empty string.
    val raw = runCatching { response()?.errorBody()?.string() }.getOrNull().orEmpty()
    runCatching {
        // An empty or non-object body makes asJsonObject throw, which yields the all-null result.
        // A missing "error" key gives null, so every field below is null.
        val error = JsonParser.parseString(raw).asJsonObject.getAsJsonObject("error")
        // Each field is guarded on its own, so a non-string code or a non-object details still
        // keeps the other fields.
        ParsedServerError(
            code = runCatching { error?.get("code")?.asString }.getOrNull(),
            message = runCatching { error?.get("message")?.asString }.getOrNull(),
            details = runCatching { error?.getAsJsonObject("details") }.getOrNull(),
        )
    }.getOrNull() ?: ParsedServerError(null, null, null)
}
