/*
 * Carries a community and an optional topic; topicId may be null.
 */
package com.belvalor.shared.data.network

data class WorldCommunityDto(
    val communityId: Long = 0,
    val communityName: String = "",
    val communityAvatarUri: String? = null,
    val topicId: Long? = null,
    val topicName: String = ""
)
