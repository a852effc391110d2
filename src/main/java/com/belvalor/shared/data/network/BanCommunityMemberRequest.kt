/*
 * Community member ban body; the reason is an empty string when omitted.
 */
package com.belvalor.shared.data.network

data class BanCommunityMemberRequest(
    val reason: String = ""
)
