/*
 * Reports a username change with the user id and the new and previous usernames, each defaulting
 * to empty.
 */
package com.belvalor.shared.data.network

data class UsernameChangeResponse(
    val userId: String = "",
    val username: String = "",
    val previousUsername: String = "",
)
