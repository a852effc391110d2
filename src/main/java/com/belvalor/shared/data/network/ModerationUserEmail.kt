package com.belvalor.shared.data.network

/** A registered user's current and previous account emails. */
data class ModerationUserEmail(
    val userId: String = "",
    val email: String = "",
    val previousEmails: List<PastEmail> = emptyList(),
)
