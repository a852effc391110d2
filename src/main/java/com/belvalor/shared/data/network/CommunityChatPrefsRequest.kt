/*
 * Groups optional chat preference flags; each is nullable and defaults to null.
 */
package com.belvalor.shared.data.network

data class CommunityChatPrefsRequest(
    val pinned: Boolean? = null,
    val muted: Boolean? = null,
    val hidden: Boolean? = null,
    val unread: Boolean? = null,
    val channelMuted: Boolean? = null,
)
