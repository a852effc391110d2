/*
 * One page of notifications with an unread count, the next offset and a more-pages flag.
 */
package com.belvalor.shared.domain.model

data class NotificationPage(
    val items: List<AppNotification>,
    val unreadCount: Int,
    val nextOffset: Int,
    val hasMore: Boolean
)
