/*
 * Groups the restream account, TikTok channel state and chat support; every field has a default,
 * so it can be built with no arguments.
 */
package com.belvalor.shared.data.network

data class RestreamStatusResponse(
    val account: RestreamAccount = RestreamAccount(),
    val tiktokChannel: RestreamTikTokChannel = RestreamTikTokChannel(),
    val chatSupported: Boolean = false
)
