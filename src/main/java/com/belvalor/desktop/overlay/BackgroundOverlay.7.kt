/*
 * Helpers behind an overlay side panel: thin read and write wrappers over Compose `MutableState`,
 * player moderation actions with a two-step confirm, voice-call buttons, and builders that add
 * rows to a `LazyListScope`. A moderation click flows from a `confirm*` function through
 * `toggleConfirm`, which uses a shared `MutableState<String?>` to remember which action is armed,
 * and then into a `*PlayerAsync` function that launches a coroutine object on the caller's scope.
 * The list builders give each row a stable key and hand the drawing to per-row renderer classes,
 * passing the whole list plus an index. `addChatSections` adds its headers and rows in a fixed
 * order, so it is called from inside a lazy list builder.
 */
package com.belvalor.desktop.overlay

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.call.VoiceCallController
import com.belvalor.desktop.app.call.VoiceUiState
import com.belvalor.desktop.app.chat.ChatTarget
import com.belvalor.desktop.app.chat.ChatViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.app.chat.MessagesViewModel
import com.belvalor.desktop.app.servers.LanActive
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.FramedAvatar
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.connect.VoiceSpeakingIndicator
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.DirectChatUser
import com.belvalor.shared.data.network.DirectConversation
import com.belvalor.shared.data.network.MinecraftWorldDetailsDto
import com.belvalor.shared.data.network.MinecraftWorldDto
import com.belvalor.shared.data.network.MinecraftWorldPlayerDto
import com.belvalor.shared.data.network.VoiceParticipantDto
import com.belvalor.shared.data.network.WorldCommunityDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.SectionTitle


    internal fun setWorldDetails(state: MutableState<MinecraftWorldDetailsDto?>, dto: MinecraftWorldDetailsDto?) {
        // Writing the state's value makes Compose recompose everything that reads it, such as the
        // player list built by `addPlayerItems`.
        state.value = dto;
    }

    internal fun readIntState(state: MutableState<Int>): Int {
        return state.value
    }

    internal fun writeIntState(state: MutableState<Int>, value: Int) {
        state.value = value;
    }

    internal fun sendUserAction(controller: AppController, dto: MinecraftWorldPlayerDto) {
        // Opens a direct chat with the player by sending a `ChatTarget.Direct` built from the
        // player's `userId` to the overlay's event handler.
        controller.overlay.handleEvent(ChatTarget.Direct(dto.userId));
    }

    internal fun reportPlayerAsync(scope: CoroutineScope, controller: AppController, viewModel: AppViewModel, dto: MinecraftWorldPlayerDto, reason: String) {
        // The work is launched on the scope the caller supplies, so cancelling that scope also
        // cancels a report that is still running.
        scope.launch { with(SubmitReportCoroutine(controller, viewModel, dto, reason)) { invokeWithScope() } }
    }

    internal fun confirmReport(scope: CoroutineScope, controller: AppController, viewModel: AppViewModel, dto: MinecraftWorldPlayerDto, reason: String, state: MutableState<String?>) {
        // Example: with the state null, the first Report click stores "report" and nothing is
        // sent. A second click clears the state and launches the report. If the state holds
        // "kick", a Report click only re-arms it to "report".
        toggleConfirm(state, "report") {
            reportPlayerAsync(scope, controller, viewModel, dto, reason)
        }
    }

    internal fun kickPlayerAsync(scope: CoroutineScope, onDone: () -> Unit, controller: AppController, reason: String, dto: MinecraftWorldPlayerDto) {
        // `onDone` is passed to the kick coroutine object unchanged. This function skips the
        // confirm step, so callers go through `confirmKick`.
        scope.launch { with(KickWorldPlayerCoroutine(onDone, controller, reason, dto)) { invokeWithScope() } }
    }

    internal fun confirmKick(scope: CoroutineScope, onDone: () -> Unit, controller: AppController, reason: String, dto: MinecraftWorldPlayerDto, state: MutableState<String?>) {
        toggleConfirm(state, "kick") {
            kickPlayerAsync(scope, onDone, controller, reason, dto)
        }
    }

    internal fun banPlayerAsync(scope: CoroutineScope, onDone: () -> Unit, controller: AppController, reason: String, dto: MinecraftWorldPlayerDto) {
        scope.launch { with(BanWorldPlayerCoroutine(onDone, controller, reason, dto)) { invokeWithScope() } }
    }

    internal fun confirmBan(scope: CoroutineScope, onDone: () -> Unit, controller: AppController, reason: String, dto: MinecraftWorldPlayerDto, state: MutableState<String?>) {
        // Each action has its own token. If the caller shares one state between ban and kick,
        // arming one replaces the other instead of running it.
        toggleConfirm(state, "ban") {
            banPlayerAsync(scope, onDone, controller, reason, dto)
        }
    }

    internal fun readStringState(state: MutableState<String?>): String? {
        return state.value
    }

    internal fun writeStringState(state: MutableState<String?>, text: String?) {
        state.value = text;
    }

    // The first call only arms the action; a second call with the same value clears it and runs it.
    internal fun toggleConfirm(state: MutableState<String?>, value: String, onConfirm: () -> Unit) {
        if (readStringState(state) == value) {
            writeStringState(state, null);
            onConfirm.invoke();
        } else {
            writeStringState(state, value);
        }
    }

    internal fun sessionKeyOf(dto: VoiceParticipantDto): Any {
        // This key identifies a voice row in the lazy list. Compose rejects duplicate keys, so
        // `sessionKey` must be unique among the participants.
        return dto.sessionKey
    }

    internal fun addVoiceParticipants(voice: VoiceUiState, scope: LazyListScope) {
        // The list is sorted once, using volumes, speaking flags and levels. The same sorted list
        // supplies the keys and is handed to each renderer, so an index always points to the same
        // participant as its key.
        val list: List<VoiceParticipantDto> = VoiceSpeakingIndicator.sortedParticipants(
            voice.participants,
            voice.userVolumes,
            voice.speaking,
            voice.levels
        );
        // The renderer is given the whole list and voice state and chooses its participant by
        // index, not by the item lambda's value.
        scope.itemsIndexed(list, key = { _, it -> sessionKeyOf(it) }) { index, _ ->
            VoiceParticipantRenderer(list, voice).RenderVoiceItem(this, index)
        }
    }

    internal fun onPrimaryAction(call: VoiceCallController) {
        // The main button toggles mute. `onSecondaryAction` toggles deafen.
        call.toggleMute();
    }

    internal fun onSecondaryAction(call: VoiceCallController) {
        call.toggleDeafen();
    }

    internal fun onToggleAction(enabled: Boolean, controller: AppController, call: VoiceCallController) {
        // In a call (enabled) the call manager hangs up; in a voice room the room is left.
        if (enabled) {
            controller.calling.cancelCall();
        } else {
            call.leaveCall();
        }
    }

    internal fun communityKeyOf(dto: WorldCommunityDto): Any {
        // The prefixes keep community keys and conversation keys apart in the one list. For
        // example, community 5 gives "w5" and partner 5 gives "d5", so they never collide.
        return "w" + dto.communityId
    }

    internal fun conversationKeyOf(conversation: DirectConversation): Any {
        return "d" + conversation.partner.userId
    }

    internal fun addChatSections(communities: List<WorldCommunityDto>, messages: MessagesViewModel, viewModel: AppViewModel, chat: ChatViewModel?, controller: AppController, scope: LazyListScope) {
        // Rows are added in this order: Worlds header, an optional empty hint, community rows,
        // Personal header, then conversations. Each label is picked by `pickByLanguage` from three
        // variants.
        scope.item {
            SectionTitle(
                viewModel.pickByLanguage("\u041c\u0438\u0440\u044b", "Worlds", "Welten"),
                Modifier.padding(horizontal = 6.dp, vertical = 6.dp)
            )
        }
        // With no communities, only a hint is shown, because the `items` call below then adds
        // nothing.
        if (communities.isEmpty()) {
            scope.item {
                AppText(
                    viewModel.pickByLanguage(
                        "\u0417\u0434\u0435\u0441\u044c \u043f\u043e\u044f\u0432\u044f\u0442\u0441\u044f \u0441\u043e\u043e\u0431\u0449\u0435\u0441\u0442\u0432\u0430 \u043c\u0438\u0440\u043e\u0432, \u0432 \u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u0442\u044b \u0437\u0430\u0445\u043e\u0434\u0438\u043b",
                        "Communities of the worlds you joined show up here",
                        "Hier erscheinen die Communities der Welten, in denen du warst"
                    ),
                    AppTypography.bodySmall,
                    Modifier.padding(horizontal = 6.dp)
                )
            }
        }
        scope.items(communities, key = { communityKeyOf(it) }) { community ->
            WorldCommunityRow(community, chat, controller)
        }
        scope.item {
            SectionTitle(
                viewModel.pickByLanguage("\u041b\u0438\u0447\u043d\u044b\u0435", "Personal", "Privat"),
                Modifier.padding(horizontal = 6.dp).padding(top = 10.dp, bottom = 6.dp)
            )
        }
        // `messages.conversations` is read for the keys and again inside each item, and the
        // renderer finds its row by index in that list.
        scope.itemsIndexed(messages.conversations, key = { _, it -> conversationKeyOf(it) }) { index, _ ->
            LazyItemContent(messages.conversations, controller, chat, viewModel).renderItem(this, index)
        }
    }

internal fun addPlayerItems(details: MutableState<MinecraftWorldDetailsDto?>, controller: AppController, session: LanActive, world: MinecraftWorldDto?, playersTick: MutableState<Int>, scope: LazyListScope) {
    // If the details or their player list are null, no rows are added. Rows are keyed by `userId`,
    // so each player must appear only once.
    val players = details.value?.players.orEmpty()
    // `playersTick` is passed through to each player renderer together with the details state.
    scope.itemsIndexed(players, key = { _, it -> it.userId }) { index, _ ->
        PlayerItemRenderer(players, controller, session, world, details, playersTick).RenderPlayerItem(this, index)
    }
}

@Composable
internal fun WorldCommunityRow(community: WorldCommunityDto, chat: ChatViewModel?, controller: AppController) {
    ChatRailRow(
        selected = (chat as? CommunityChatViewModel)?.communityId == community.communityId,
        onClick = WorldCommunityClick(controller, community),
    ) {
        // A community has no avatar id or frame here, so null and an empty frame id are passed
        // with a 26 dp size.
        FramedAvatar(DefaultArtCache.resolveUrl(community.communityAvatarUri, null), community.communityName, "", 26.dp)
        Column(Modifier.weight(1f)) {
            AppText(community.communityName, AppTypography.bodyMedium, maxLines = 1)
            // A blank topic is left out, so those rows show only the community name.
            if (community.topicName.isNotBlank()) {
                AppText(community.topicName, AppTypography.bodySmall, maxLines = 1)
            }
        }
    }
}

/**
 * Returns row content as a `RowScope` lambda rather than drawing it directly, so the caller can
 * drop it into its own row. The weighted column takes the leftover width, which pushes the unread
 * count to the row's end.
 */
internal fun DirectChatRowContent(
    isOwn: Boolean,
    partner: DirectChatUser,
    conversation: DirectConversation,
    appViewModel: AppViewModel,
): @Composable RowScope.() -> Unit = {
    FramedAvatar(DefaultArtCache.resolveUrl(partner.avatarUri, partner.avatarId), partner.displayName, partner.avatarFrameId, 26.dp)
    Column(Modifier.weight(1f)) {
        AppText(
            if (isOwn) appViewModel.pickByLanguage("Избранное", "Saved messages", "Gespeichert") else partner.displayName.ifBlank { partner.username },
            AppTypography.bodyMedium,
            maxLines = 1,
        )
        // A preview line appears only when the conversation has a last message.
        conversation.lastMessage?.let { AppText(it.text, AppTypography.bodySmall, maxLines = 1) }
    }
    if (conversation.unreadCount > 0) {
        // The unread count is shown in amber only when it is above zero, so a count of 0 shows
        // nothing.
        AppText(conversation.unreadCount.toString(), AppTypography.bodySmall, color = AppColors.warningAmber)
    }
}
