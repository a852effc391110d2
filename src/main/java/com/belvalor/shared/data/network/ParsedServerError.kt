package com.belvalor.shared.data.network

import com.google.gson.JsonObject

/**
 * Internal to this module; every field is nullable.
 */
internal class ParsedServerError(
    val code: String?,
    val message: String?,
    val details: JsonObject?,
)
