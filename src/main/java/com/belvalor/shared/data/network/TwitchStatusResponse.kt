/*
 * Pairs a Twitch account with content labels, which may be null.
 */
package com.belvalor.shared.data.network

data class TwitchStatusResponse(
    val account: TwitchAccount = TwitchAccount(),
    val contentLabels: List<TwitchContentLabel>? = emptyList(),
)
