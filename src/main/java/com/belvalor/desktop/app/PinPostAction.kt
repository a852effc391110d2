/*
 * Pins or unpins one post on the server, then resolves the returned post's media and stores it in
 * postFeed.posts under postId, replacing any cached entry.
 */
package com.belvalor.desktop.app

import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.shared.data.network.requireData

internal class PinPostAction(
    private val pin: Boolean,
    private val postFeed: PostFeed,
    private val postId: Long,
) {
    suspend operator fun invoke() {
        val post =
            if (pin) {
                postFeed.apiClient.api.pinPost(postId).requireData()
            } else {
                postFeed.apiClient.api.unpinPost(postId).requireData()
            }
        // PinnedPostComparator reads pinned from this map, so post ordering reflects the new
        // pinned flag only after this write.
        postFeed.posts[postId] = MediaUrlResolver.resolvePostMedia(post)
    }
}
