package com.belvalor.shared.data.network

import com.belvalor.shared.domain.model.Post

/** One page of a community channel: its posts, and the viewer's write/moderate rights. */
data class CommunityChannelPage(
    val posts: List<Post>? = null,
    val canPost: Boolean = false,
    val canModerate: Boolean = false,
)
