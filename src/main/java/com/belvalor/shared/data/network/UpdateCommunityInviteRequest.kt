/*
 * Carries a single flag setting whether a community invite is disabled.
 */
package com.belvalor.shared.data.network

data class UpdateCommunityInviteRequest(
    val disabled: Boolean
)
