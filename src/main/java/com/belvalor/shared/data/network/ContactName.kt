/*
 * Pairs a user id with a name and a real name, all defaulting to empty.
 */
package com.belvalor.shared.data.network

data class ContactName(
    val userId: String = "",
    val name: String = "",
    val realName: String = "",
)
