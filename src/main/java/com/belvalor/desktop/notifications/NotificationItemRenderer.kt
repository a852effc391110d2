/*
 * Renders one notification row for each lazy-list index by looking the notification up in items
 * and passing it, with app, to NotificationRow; scope goes unused.
 */
package com.belvalor.desktop.notifications

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.belvalor.desktop.app.AppController
import com.belvalor.shared.domain.model.AppNotification

class NotificationItemRenderer(
    private val items: List<AppNotification>,
    private val app: AppController
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val item = items[index]
        NotificationRow(item, app)
    }
}
