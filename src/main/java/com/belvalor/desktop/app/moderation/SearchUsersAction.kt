package com.belvalor.desktop.app.moderation

import com.belvalor.shared.data.network.requireData

/**
 * Auto-complete suggestions for the user field. An email vs a username uses different lookups, so route accordingly
 * on the text as typed.
 *
 * @param query the raw text (a leading "@" is stripped from a username).
 * @param viewModel the moderation view model, read for the API and the current query, and given the suggestions.
 */
class SearchUsersAction(private val query: String, private val viewModel: ModerationViewModel) {
    /**
     * Failures are caught by runCatching and simply leave the suggestions unchanged.
     */
    suspend fun runSuspend() {
        runCatching {
            val q = query.trim()
            val api = viewModel.api
            // An "@" after the first character means an email; a lone leading "@" marks a
            // username, e.g. "@bob" searches "bob".
            if ("@" in q.drop(1)) {
                api.moderationSearchByEmail(q).requireData()
            } else {
                // Interactive username lookup.
                api.searchUsers(q.removePrefix("@"), true).requireData()
            }
        }.onSuccess { results ->
            // Only publish if the field still holds this query, so a slower older search can't clobber a newer one.
            if (viewModel.userQuery == query) viewModel.userSuggestions = results
        }
    }
}
