/*
 * Holds one poll choice: its id, label and vote count, defaulting to zero or empty.
 */
package com.belvalor.shared.domain.model

data class PostPollOption(
    val id: Long = 0L,
    val text: String = "",
    val votes: Int = 0,
)
