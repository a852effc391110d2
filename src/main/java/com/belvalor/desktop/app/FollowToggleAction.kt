/*
 * Sends a follow or unfollow request for username. True for following unfollows and false follows,
 * so the flag is read as the state before the toggle. Nothing local is updated.
 */
package com.belvalor.desktop.app

import com.belvalor.shared.data.network.requireSuccess

internal class FollowToggleAction(
    private val following: Boolean,
    private val postFeed: PostFeed,
    private val username: String,
) {
    suspend operator fun invoke() {
        if (following) {
            postFeed.apiClient.api
                .unfollow(username)
                .requireSuccess()
        } else {
            postFeed.apiClient.api
                .follow(username)
                .requireSuccess()
        }
    }
}
