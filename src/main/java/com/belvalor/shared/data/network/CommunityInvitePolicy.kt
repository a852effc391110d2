/*
 * Holds the four string values an invite policy can take.
 */
package com.belvalor.shared.data.network

@Suppress("ConstPropertyName")
object CommunityInvitePolicy {
    const val NOBODY = "nobody"
    const val FRIENDS = "friends"
    const val EVERYONE = "everyone"
    const val SELECTED = "selected"

    /**
     * The same four values, in declaration order.
     */
    val all = listOf(NOBODY, FRIENDS, EVERYONE, SELECTED)
}
