/*
 * Renders one row of a lazy friend list as a checkbox row; the checked state comes from two shared
 * sets of user ids, and both sets are handed to the row's toggle handler.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.CheckboxRow

class ServerDialogs {
    private class FriendItemContent(
        private val friends: List<com.belvalor.shared.domain.model.UserProfile>,
        private val selectedFriends: MutableState<Set<String>>,
        private val invitedFriends: MutableState<Set<String>>,
        private val viewModel: com.belvalor.desktop.app.AppViewModel,
    ) {
        @Composable
        fun renderItem(scope: LazyItemScope, index: Int) {
            // The index must lie within friends, or the lookup throws.
            val friend = friends[index]
            // A friend counts as checked if already selected or already invited
            val isChecked = selectedFriends.value.contains(friend.userId) || invitedFriends.value.contains(friend.userId)
            // Keyed on friend so the handler is rebuilt only when this row shows a different
            // friend.
            val toggle = remember(friend) { InviteToggle(friend, invitedFriends, selectedFriends) }
            CheckboxRow(checked = isChecked, onCheckedChange = toggle, content = InviteRowContent(friend, viewModel, invitedFriends))
        }
    }
}
