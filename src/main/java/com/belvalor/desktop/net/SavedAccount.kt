/*
 * Holds one stored sign-in with its profile fields and tokens; only the refresh token decides
 * whether it still has a session.
 */
package com.belvalor.desktop.net

/** One account kept in the session file; blank tokens mean it is signed out. */
data class SavedAccount(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val email: String = "",
    val avatarUrl: String? = null,
    val accessToken: String = "",
    val refreshToken: String = "",
) {
    val hasSession: Boolean get() = refreshToken.isNotBlank()
}
