package com.belvalor.desktop.overlay

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.call.VoiceCallController
import com.belvalor.desktop.app.call.VoiceUiState
import com.belvalor.desktop.app.chat.ChatTarget
import com.belvalor.desktop.app.chat.ChatViewModel
import com.belvalor.desktop.app.chat.MessagesViewModel
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.connect.VoiceSpeakingIndicator
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.DirectConversation
import com.belvalor.shared.data.network.MinecraftWorldDetailsDto
import com.belvalor.shared.data.network.MinecraftWorldPlayerDto
import com.belvalor.shared.data.network.VoiceParticipantDto
import com.belvalor.shared.data.network.WorldCommunityDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.SectionTitle

object BackgroundOverlay {

    private fun setWorldDetails(state: MutableState<MinecraftWorldDetailsDto?>, dto: MinecraftWorldDetailsDto?) {
        state.value = dto;
    }

    private fun readIntState(state: MutableState<Int>): Int {
        return state.value
    }

    private fun writeIntState(state: MutableState<Int>, value: Int) {
        state.value = value;
    }

    private fun sendUserAction(controller: AppController, dto: MinecraftWorldPlayerDto) {
        // Opens a direct chat with the player's user id. It does not send anything by itself.
        ChatRouter.open(controller.overlay, ChatTarget.Direct(dto.userId));
    }

    private fun reportPlayerAsync(scope: CoroutineScope, controller: AppController, viewModel: AppViewModel, dto: MinecraftWorldPlayerDto, reason: String) {
        // Runs in the caller's scope, so cancelling that scope also cancels a report still in
        // progress.
        scope.launch(block = SubmitReportCoroutine(controller, viewModel, dto, reason, null));
    }

    private fun confirmReport(scope: CoroutineScope, controller: AppController, viewModel: AppViewModel, dto: MinecraftWorldPlayerDto, reason: String, state: MutableState<String?>) {
        toggleConfirm(state, "report") {
            reportPlayerAsync(scope, controller, viewModel, dto, reason)
        }
    }

    private fun kickPlayerAsync(scope: CoroutineScope, onDone: () -> Unit, controller: AppController, reason: String, dto: MinecraftWorldPlayerDto) {
        scope.launch(block = KickWorldPlayerCoroutine(onDone, controller, reason, dto, null));
    }

    private fun confirmKick(scope: CoroutineScope, onDone: () -> Unit, controller: AppController, reason: String, dto: MinecraftWorldPlayerDto, state: MutableState<String?>) {
        toggleConfirm(state, "kick") {
            kickPlayerAsync(scope, onDone, controller, reason, dto)
        }
    }

    private fun banPlayerAsync(scope: CoroutineScope, onDone: () -> Unit, controller: AppController, reason: String, dto: MinecraftWorldPlayerDto) {
        scope.launch(block = BanWorldPlayerCoroutine(onDone, controller, reason, dto, null));
    }

    private fun confirmBan(scope: CoroutineScope, onDone: () -> Unit, controller: AppController, reason: String, dto: MinecraftWorldPlayerDto, state: MutableState<String?>) {
        toggleConfirm(state, "ban") {
            banPlayerAsync(scope, onDone, controller, reason, dto)
        }
    }

    private fun readStringState(state: MutableState<String?>): String? {
        return state.value
    }

    private fun writeStringState(state: MutableState<String?>, text: String?) {
        state.value = text;
    }

    // The first call only arms the action; a second call with the same value clears it and runs it.
    private fun toggleConfirm(state: MutableState<String?>, value: String, onConfirm: () -> Unit) {
        // The state holds one armed action name at a time. When report, kick and ban share one
        // state, arming one disarms another, so switching actions takes two clicks on the new one.
        if (readStringState(state) == value) {
            // Cleared before the action runs, so a third click arms again instead of repeating.
            // The state also ends up disarmed if onConfirm throws.
            writeStringState(state, null);
            onConfirm.invoke();
        } else {
            writeStringState(state, value);
        }
    }

    private fun sessionKeyOf(dto: VoiceParticipantDto): Any {
        return dto.sessionKey
    }

    private fun addVoiceParticipants(voice: VoiceUiState, scope: LazyListScope) {
        val list: List<VoiceParticipantDto> = VoiceSpeakingIndicator.sortedParticipants(
            voice.participants,
            voice.userVolumes,
            voice.speaking,
            voice.levels
        );
        // Keyed by session rather than position, because the sort uses speaking state and levels
        // and reorders often. Each row's state then stays with its participant.
        scope.items(list, key = { sessionKeyOf(it) }) { participant ->
            VoiceParticipantRow(participant, voice)
        }
    }

    private fun onPrimaryAction(call: VoiceCallController) {
        call.toggleMute();
    }

    private fun onSecondaryAction(call: VoiceCallController) {
        call.toggleDeafen();
    }

    private fun onToggleAction(enabled: Boolean, controller: AppController, call: VoiceCallController) {
        // In a call (enabled) the call manager hangs up; in a voice room the room is left.
        if (enabled) {
            controller.calling.cancelCall();
        } else {
            call.leaveCall();
        }
    }

    private fun communityKeyOf(dto: WorldCommunityDto): Any {
        // Communities and conversations go into the same lazy list, where keys must be unique. The
        // prefix keeps community 5 ("w5") apart from a partner with id 5 ("d5").
        return "w" + dto.communityId
    }

    private fun conversationKeyOf(conversation: DirectConversation): Any {
        return "d" + conversation.partner.userId
    }

    private fun addChatSections(communities: List<WorldCommunityDto>, messages: MessagesViewModel, viewModel: AppViewModel, chat: ChatViewModel, controller: AppController, scope: LazyListScope) {
        scope.item {
            SectionTitle(
                viewModel.pickByLanguage("\u041c\u0438\u0440\u044b", "Worlds", "Welten"),
                Modifier.padding(horizontal = 6.dp, vertical = 6.dp)
            )
        }
        // This hint only replaces an empty community list. The items call below then adds nothing.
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
        // Keyed by partner id, so there is one row per partner. Two conversations with the same
        // partner would repeat a key, which the lazy list rejects.
        scope.items(messages.conversations, key = { conversationKeyOf(it) }) { conversation ->
            DirectConversationRow(conversation, controller, chat, viewModel)
        }
    }
}
