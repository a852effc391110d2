/*
 * Holds an invitee's profile fields, where only avatarUri is nullable and verified defaults to
 * false.
 */
package com.belvalor.shared.data.network

data class ReferralInvitee(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null,
    val verified: Boolean = false,
)
