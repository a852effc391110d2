package com.belvalor.shared.data.network

import com.google.gson.JsonObject

/**
 * Private to this file, so only code here builds it; every field is nullable.
 */
private class ParsedServerError(
    val code: String?,
    val message: String?,
    val details: JsonObject?,
)
