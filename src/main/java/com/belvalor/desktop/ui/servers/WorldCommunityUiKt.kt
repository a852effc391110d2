/*
 * Lets a host tie one of their communities, and optionally one of its topics, to a world, and lets
 * a visiting player join that world's community. The picker fetches communities once and topics
 * per chosen community, and reports every pick through onChoice; the selection itself is owned by
 * the caller. The card works out membership, treating the host as a member. Its Join button joins
 * the community and, if a topic is set, subscribes the room to it. Once membership is confirmed it
 * registers the community chat and offers to open it in the overlay.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.ChatTarget
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.ui.components.AppAvatar
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.Community
import com.belvalor.shared.data.network.CommunityTopic
import com.belvalor.shared.data.network.MeshSubscribeRequest
import com.belvalor.shared.data.network.WorldCommunityDto
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess

import kotlinx.coroutines.launch

/**
 * Only the communities the user has joined and that allow "link_world" are offered. A null choice
 * means the world is not tied to any community.
 */
@Composable
fun WorldCommunityPicker(
    main: AppController,
    choice: WorldCommunityChoice?,
    onChoice: (WorldCommunityChoice?) -> Unit,
) {
    val vm = main.container
    // A null value means the list is still loading. An empty list means it loaded but no community
    // qualifies, and each case gets its own message below.
    var communities by remember { mutableStateOf<List<Community>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the fetch runs once while the picker stays composed and does not repeat
    // when the choice changes. Any thrown error, including one raised by requireData, sets failed.
    LaunchedEffect(Unit) {
        runCatching { vm.apiClient.api.communities().requireData() }
            .onSuccess { list -> communities = list.filter { it.joined && it.can("link_world") } }
            .onFailure { failed = true }
    }
    // Keyed on the chosen community id, so switching communities resets topics to null at once.
    // Chips from the previous community's topics therefore never show under the new one.
    var topics by remember(choice?.community?.id) { mutableStateOf<List<CommunityTopic>?>(null) }
    LaunchedEffect(choice?.community?.id) {
        // Without a chosen community there is nothing to fetch, and topics stays null.
        val cid = choice?.community?.id ?: return@LaunchedEffect
        // A failed request and a null topics field both end as an empty list, so only the general
        // chat chip is offered.
        topics = runCatching { vm.apiClient.api.communityTopics(cid).requireData().topics ?: emptyList() }
            .getOrDefault(emptyList())
    }

    AppText(vm.pickByLanguage("Сообщество мира", "World community", "Community der Welt"), style = AppTypography.labelLarge)
    AppText(
        vm.pickByLanguage(
            "Игрокам, которые зайдут, предложат вступить, а чат появится у них в оверлее.",
            "Players who come in are offered to join, and the chat shows up in their overlay.",
            "Wer hereinkommt, bekommt den Beitritt angeboten, und der Chat erscheint im Overlay.",
        ),
        style = AppTypography.bodySmall,
    )
    val list = communities
    // failed is checked before list == null because a failed load leaves communities null. Checked
    // the other way round, the loading text would stay on screen for good.
    when {
        failed ->
            AppText(
                vm.pickByLanguage("Не удалось загрузить сообщества", "Could not load communities", "Communities konnten nicht geladen werden"),
                style = AppTypography.bodyMedium,
                color = AppColors.successGreen,
            )
        list == null ->
            AppText(vm.pickByLanguage("Загрузка…", "Loading…", "Laden…"), style = AppTypography.bodyMedium, color = AppColors.successGreen)
        list.isEmpty() ->
            AppText(
                vm.pickByLanguage(
                    "Нет сообществ, где ты владелец или можешь привязывать к миру",
                    "No communities you own or may tie to a world",
                    "Keine Communities, die dir gehören oder die du verknüpfen darfst",
                ),
                style = AppTypography.bodyMedium,
                color = AppColors.successGreen,
            )
        else -> {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                FilterChip(
                    vm.pickByLanguage("Без сообщества", "No community", "Keine Community"),
                    selected = choice == null,
                    onClick = { onChoice(null) },
                )
                // Tapping a community chip always clears topicId, even when that community is
                // already selected. For example, if community 7 with topic 3 is chosen, tapping
                // community 7 again gives community 7 with the general chat.
                list.forEach { community ->
                    FilterChip(
                        community.name,
                        selected = choice?.community?.id == community.id,
                        onClick = { onChoice(WorldCommunityChoice(community = community, topicId = null)) },
                    )
                }
            }

            // The topic row appears only once a community is chosen. Inside it, choice is
            // smart-cast to non-null, so copy() keeps the community and changes only topicId.
            if (choice != null) {
                AppText(vm.pickByLanguage("Чат", "Chat", "Chat"), style = AppTypography.labelLarge)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    FilterChip(
                        vm.pickByLanguage("Общий чат", "General chat", "Allgemeiner Chat"),
                        selected = choice.topicId == null,
                        onClick = { onChoice(choice.copy(topicId = null)) },
                    )
                    (topics ?: emptyList()).forEach { topic ->
                        FilterChip(
                            topic.name,
                            selected = choice.topicId == topic.id,
                            onClick = { onChoice(choice.copy(topicId = topic.id)) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * roomId identifies the world room that a topic subscription is attached to. amHost skips the
 * membership lookup.
 */
@Composable
fun WorldCommunityCard(
    main: AppController,
    roomId: String,
    community: WorldCommunityDto,
    amHost: Boolean,
) {
    val vm = main.container
    val scope = rememberCoroutineScope()
    // A null value means membership is not yet known, and then neither button shows, because the
    // checks below test for true and false exactly. It is keyed on communityId, so a different
    // community starts unknown again.
    var joined by remember(community.communityId) { mutableStateOf<Boolean?>(null) }
    // It stays true while a join is in flight and disables the button, so a second tap cannot
    // start a second join.
    var joining by remember { mutableStateOf(false) }
    // Keyed on the whole DTO, so a change to any of its fields re-runs the check. If the lookup
    // fails, the user counts as not joined, which shows the Join button.
    LaunchedEffect(community) {
        // The host counts as a member without asking the server.
        joined = amHost ||
            runCatching { vm.apiClient.api.community(community.communityId).requireData().joined }
                .getOrDefault(false)
        // The community chat is registered as soon as membership is confirmed, and this includes
        // the host.
        if (joined == true) {
            WorldChatUtils.addCommunityChat(vm.settingsStore, community)
        }
    }

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(AppAssets.cutSmall)
                .background(AppColors.brandSky)
                .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The stored avatar URI is resolved to a loadable URL before it is passed to the
            // avatar.
            AppAvatar(url = MediaUrlResolver.resolveMediaUrl(community.communityAvatarUri), name = community.communityName, size = 30.dp)
            Column(modifier = Modifier.weight(1f)) {
                AppText(community.communityName, style = AppTypography.bodyMedium.copy(fontWeight = FontWeight.Bold), maxLines = 1)
                AppText(
                    if (joined == true) {
                        // For members, the subtitle adds the title that WorldChatUtils builds for
                        // the world's topic.
                        vm.pickByLanguage("Ты участник · ", "You are a member · ", "Du bist Mitglied · ") + WorldChatUtils.topicTitle(main, community)
                    } else {
                        vm.pickByLanguage(
                            "Сообщество этого мира. Вступить?",
                            "This world's community. Join it?",
                            "Die Community dieser Welt. Beitreten?",
                        )
                    },
                    style = AppTypography.bodySmall,
                    maxLines = 2,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Join is offered only when the user is known not to be a member.
            if (joined == false) {
                AppButton(
                    text =
                        if (joining) {
                            vm.pickByLanguage("Вступаем…", "Joining…", "Trete bei…")
                        } else {
                            vm.pickByLanguage("Вступить", "Join", "Beitreten")
                        },
                    onClick = {
                        joining = true
                        scope.launch {
                            // joinCommunity's result goes through requireData, so an error
                            // result counts as a failed join. The topic subscribe goes through
                            // requireSuccess, so a failed subscribe after a successful join still
                            // leaves joined unchanged and the Join button visible.
                            runCatching {
                                // The join runs first. If it throws, the topic subscribe is
                                // skipped and onSuccess does not run.
                                vm.apiClient.api.joinCommunity(community.communityId).requireData()
                                // A null topicId means the world is tied to the general chat, so
                                // there is no topic to subscribe to after joining.
                                if (community.topicId != null) {
                                    // The room subscribes with scope "topic" and the topic id as a
                                    // string. The third argument is passed as null.
                                    vm.apiClient
                                        .api
                                        .meshSubscribe(roomId, MeshSubscribeRequest(scope = "topic", id = community.topicId.toString()), null)
                                        .requireSuccess()
                                }
                            }.onSuccess {
                                // The local flag, the chat's community list and the
                                // settings-stored community chat are all updated, but only after
                                // both steps succeed.
                                joined = true
                                main.chat.loadCommunities()
                                WorldChatUtils.addCommunityChat(vm.settingsStore, community)
                            }
                            // This line sits outside onSuccess, so the button is enabled again
                            // whether the join worked or failed, and a failed attempt can be
                            // retried.
                            joining = false
                        }
                    },
                    enabled = !joining,
                    compact = true,
                )
            }
            // Opening the chat targets the community group and passes its topicId, where null
            // stands for the general chat.
            if (joined == true) {
                AppButton(
                    text = vm.pickByLanguage("Открыть чат", "Open the chat", "Chat öffnen"),
                    onClick = { main.overlay.handleEvent(ChatTarget.Group(community.communityId), community.topicId) },
                    role = DisplayRole.Secondary,
                    compact = true,
                )
            }
        }
    }
}
