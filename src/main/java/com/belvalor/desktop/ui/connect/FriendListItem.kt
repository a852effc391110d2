/*
 * Draws one row of a friends list from the profile at the given index: an avatar, the display name
 * and an Add button. The shared selectedIds state links every row to the add flow. A row whose
 * userId is already in the set shows a disabled "Added" button. Pressing Add passes the profile
 * and the set to AddMemberLauncher. Because the set is Compose state, rows that read it redraw
 * when its value is replaced.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.domain.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import com.belvalor.desktop.ui.components.AppAvatar
import com.belvalor.desktop.ui.components.AppButton

class FriendListItem(
    private val friends: List<UserProfile>,
    private val appViewModel: AppViewModel,
    private val coroutineScope: CoroutineScope,
    private val viewModel: CommunityChatViewModel,
    private val controller: AppController,
    private val selectedIds: MutableState<Set<String>>
) {
    @Composable
    fun renderItem(lazyScope: LazyItemScope, index: Int) {
        // index must be within the bounds of friends; an out-of-range index throws
        // IndexOutOfBoundsException.
        val profile: UserProfile = friends[index]
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            val avatarUrl = DefaultArtCache.resolveUrl(profile.avatarUri, profile.avatarId)
            AppAvatar(avatarUrl, profile.displayName, 34.dp)
            // weight(1f) gives the name the row's leftover width, and maxLines = 1 cuts a long
            // name rather than pushing the button out of the row.
            AppText(
                text = profile.displayName,
                style = AppTypography.bodyLarge,
                modifier = Modifier.weight(1f),
                maxLines = 1
            )
            // Reading selectedIds.value during composition subscribes this row to the set, so the
            // label and the enabled flag refresh when the set changes.
            val alreadyAdded = profile.userId in selectedIds.value
            val buttonLabel = if (alreadyAdded)
                // Each label is passed as Russian, English and German strings, in that order.
                appViewModel.pickByLanguage("Добавлен", "Added", "Hinzugefügt")
            else
                appViewModel.pickByLanguage("Добавить", "Add", "Hinzufügen")
            // A new AddMemberLauncher is built on every click. While the userId is in the set, the
            // button is disabled and no launch can start from this row.
            AppButton(
                text = buttonLabel,
                onClick = {
                    AddMemberLauncher(coroutineScope, appViewModel, viewModel, profile, selectedIds, controller)
                        .launchAddMember()
                },
                role = DisplayRole.Secondary,
                enabled = !alreadyAdded,
                height = 30.dp,
                compact = true
            )
        }
    }

    /**
     * Forwards to renderItem with the same arguments.
     */
    @Composable
    fun invoke(lazyScope: LazyItemScope, index: Int) {
        renderItem(lazyScope, index)
    }
}
