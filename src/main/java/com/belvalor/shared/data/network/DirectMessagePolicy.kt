/*
 * Names the five accepted message-policy strings, and all keeps them in declared order.
 */
package com.belvalor.shared.data.network

object DirectMessagePolicy {
    const val NOBODY = "nobody"
    const val FRIENDS = "friends"
    const val FOLLOWERS = "followers"
    const val EVERYONE = "everyone"
    const val SELECTED = "selected"
    val all = listOf(NOBODY, FRIENDS, FOLLOWERS, EVERYONE, SELECTED)
}
