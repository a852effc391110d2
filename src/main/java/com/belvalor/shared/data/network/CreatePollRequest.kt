/*
 * Request body for creating a poll, pairing a required question with its list of option texts.
 */
package com.belvalor.shared.data.network

data class CreatePollRequest(
    val question: String,
    val options: List<String>
)
