package com.belvalor.desktop.net

/** What SessionStore writes to disk: the saved accounts and the current one. */
internal data class SessionFile(
    val activeUserId: String? = null,
    val accounts: List<SavedAccount>? = null,
)
