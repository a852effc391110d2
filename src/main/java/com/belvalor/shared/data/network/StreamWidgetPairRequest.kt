/*
 * Wraps a single code string as a request body, with no default.
 */
package com.belvalor.shared.data.network

data class StreamWidgetPairRequest(val code: String)
