/*
 * Carries a single flag that says whether a friend request is accepted.
 */
package com.belvalor.shared.data.network

data class FriendRequestResponse(val accept: Boolean)
