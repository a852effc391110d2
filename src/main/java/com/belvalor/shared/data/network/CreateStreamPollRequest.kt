/*
 * Holds a poll question and its options; durationSec defaults to 120 and lang to "ru".
 */
package com.belvalor.shared.data.network

data class CreateStreamPollRequest(
    val question: String,
    val options: List<String>,
    val durationSec: Int = 120,
    val lang: String = "ru"
)
