/*
 * Request body carrying a single device string for answering a call.
 */
package com.belvalor.shared.data.network

data class AnswerCallRequest(val device: String)
