/*
 * Holds one community event and its attendance; every field defaults to zero, blank, false or
 * null, so any omitted value has a fallback.
 */
package com.belvalor.shared.data.network

data class CommunityEvent(
    val id: Long = 0L,
    val communityId: Long = 0L,
    val communityName: String = "",
    val communityAvatarUri: String? = null,
    val title: String = "",
    val description: String = "",
    val coverUri: String? = null,
    val startsAt: String = "",
    val place: CommunityPlace? = null,
    val createdBy: String = "",
    val goingCount: Int = 0,
    val going: Boolean = false,
)
