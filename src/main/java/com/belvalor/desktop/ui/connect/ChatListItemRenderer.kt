/*
 * Renders one selectable row per chat-list entry and is handed to a lazy list as its item
 * function, which calls it with a composer. The content lambda turns each entry (direct chat,
 * friend or group) into a ChatTarget, a label and an avatar URL. It then checks that target
 * against the shared `selected` set held in a MutableState. Clicking a row adds its target to the
 * set or removes it, and the row recomposes with a tinted background and a check icon.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.ChatListItem
import com.belvalor.desktop.app.chat.ChatTarget
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.ui.components.AppAvatar
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography

/**
 * Implements the raw composable lambda signature (scope, index, composer, changed flags), so an
 * instance can stand in for an item content function. `items` must cover every index the list asks
 * for.
 */
public class ChatListItemRenderer(val items: List<ChatListItem>, val controller: AppController, val viewModel: AppViewModel, val selected: MutableState<Set<ChatTarget>>) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * `items.get(index)` throws for an index outside the list. The `when` is exhaustive over the
     * three entry kinds, so each row gets a target, a label and an avatar URL.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items.get(index)
        val (target, label, avatarUri) = when (item) {
            is ChatListItem.Direct -> {
                // When the partner is the signed-in user, the label is a localized saved-messages
                // title chosen by pickByLanguage. Otherwise it is the partner's display name. The
                // avatar URL is resolved from both the avatar URI and the avatar id.
                val partner = item.value.partner
                Triple(
                    ChatTarget.Direct(item.partnerId),
                    (if (item.partnerId == controller.user.userId) viewModel.pickByLanguage("Избранное", "Saved messages", "Gespeichert") else partner.displayName),
                    DefaultArtCache.resolveUrl(partner.avatarUri, partner.avatarId),
                )
            }
            is ChatListItem.Friend -> {
                val friend = item.value
                // Friends without a conversation still map to a Direct target, so a friend and an
                // existing direct chat with the same user select as one.
                Triple(
                    ChatTarget.Direct(item.value.userId),
                    friend.displayName,
                    DefaultArtCache.resolveUrl(friend.avatarUri, friend.avatarId),
                )
            }
            is ChatListItem.Group -> {
                // Groups select by community id and resolve their avatar through MediaUrlResolver
                // rather than DefaultArtCache.
                Triple(ChatTarget.Group(item.value.communityId), item.value.name, MediaUrlResolver.resolveMediaUrl(item.value.avatarUri))
            }
        }

        val inCollection = selected.value.contains(target)
        val rowModifier = Modifier.fillMaxWidth().clip(AppAssets.cutMedium)
            .background((if (inCollection) AppColors.brandBlue.copy(alpha = 0.12f) else Color.Transparent))
            .pointerHoverIcon(PointerIcon.Hand)
        val interactionSource = remember { MutableInteractionSource() }
        val onToggle = remember(inCollection, target) {
            {
                // The set is replaced, not mutated, so the MutableState gets a new value and every
                // row reading it recomposes. For example, with {A} selected, clicking A gives {}.
                // `remember` is keyed on inCollection and target, so the lambda never toggles with
                // a stale membership flag.
                selected.value = if (inCollection) selected.value - target else selected.value + target
            }
        }
        val mod = rowModifier.clickable(interactionSource = interactionSource, indication = null, onClick = onToggle)
        Row(
            modifier = mod.padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar is 34 dp. The label takes the remaining width through weight 1 and stays
            // on one line. The check icon appears only for selected rows.
            AppAvatar(avatarUri, label, 34.dp)
            AppText(label, AppTypography.bodySmall, Modifier.weight(1.0f), maxLines = 1)
            if (inCollection) {
                PkIcon(AppIcons.check, 18.dp, AppColors.brandBlue)
            }
        }
    }

    // Runs the composable entry body with the composer supplied by the lazy list.
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        (content as ComposableLambda).invoke(scope, index, composer, changed)
    }
}
