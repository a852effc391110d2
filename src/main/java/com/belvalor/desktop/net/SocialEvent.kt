/*
 * Closed set of social change notifications delivered as NetEvents, so a when over SocialEvent can
 * be exhaustive; most carry only an id to refetch, while the data objects signal changes with no
 * payload.
 */
package com.belvalor.desktop.net

sealed interface SocialEvent : NetEvent {
    data class PostCreated(val postId: Long) : SocialEvent
    data class PostUpdated(val postId: Long) : SocialEvent
    data class PostDeleted(val postId: Long) : SocialEvent
    data class PostCounts(val postId: Long, val likes: Int, val comments: Int) : SocialEvent
    data class Comments(val postId: Long) : SocialEvent
    data class Notifications(val fresh: Boolean, val type: String) : SocialEvent
    data object FriendsChanged : SocialEvent
    data class PresenceChanged(val userId: String) : SocialEvent
    data object StreamsChanged : SocialEvent
    data object WorldsChanged : SocialEvent
    data class WalletChanged(val coins: Int) : SocialEvent
}
