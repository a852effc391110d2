package com.belvalor.desktop.app.notifications

import com.belvalor.shared.data.network.ReadNotificationThreadRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import kotlinx.coroutines.CoroutineScope

class NotificationViewModel {
    /** Marks a notification thread as read, then refreshes the unread count. */
    private suspend fun runSuspend(scope: CoroutineScope, targetId: String?, upToId: Long?) {
        // A null target means the whole community thread is marked read, not a single direct
        // conversation.
        val kind = if (targetId != null) "direct" else "community"
        val marked = scope.runCatching {
            api().readNotificationThread(
                ReadNotificationThreadRequest(kind, targetId, upToId)
            ).requireSuccess()
        }
        // The count is only refreshed after the mark succeeds, and a failure of either call is
        // swallowed with no error shown.
        if (marked.isFailure) return
        // Fetch the first page to read the current unread count.
        scope.runCatching {
            // Only page 1 is fetched, and only its unreadCount is used.
            api().notifications(1).requireData()
        }.onSuccess { payload ->
            setUnreadCount(payload.unreadCount)
        }
    }
}
