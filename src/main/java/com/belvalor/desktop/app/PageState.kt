package com.belvalor.desktop.app

import com.belvalor.shared.domain.model.FreezeStatus
import com.belvalor.shared.domain.model.LoginResult
import com.belvalor.shared.domain.model.UserProfile

/**
 * The page the app shows.
 */
sealed interface PageState {

    /** Start-up, before any other page is known. */
    data object Boot : PageState

    /** The list of accounts to choose from. */
    data object Accounts : PageState

    /** Registration of a new account. */
    data object Register : PageState

    /** No connection to the server. */
    data object Offline : PageState

    /**
     * The login form, optionally prefilled with [email] and showing a [notice].
     */
    data class Login(
        val email: String = "",
        val notice: String? = null,
    ): PageState

    /** The main page for the logged-in user. */
    data class Main(val profile: UserProfile): PageState

    /** The account is banned; shows the details of [ban]. */
    data class Banned(val ban: LoginResult.Banned): PageState

    /** The account is frozen; shows the details of [freeze]. */
    data class Frozen(val freeze: FreezeStatus): PageState
}
