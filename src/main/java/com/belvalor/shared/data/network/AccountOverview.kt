package com.belvalor.shared.data.network

/** Snapshot of the user's account state. */
data class AccountOverview(
    val email: String = "",
    val hasPassword: Boolean = true,
    val googleLinked: Boolean = false,
    val trusted: Boolean = false,
    val trustedAt: String? = null,
    val sessionKnown: Boolean = false,
)
