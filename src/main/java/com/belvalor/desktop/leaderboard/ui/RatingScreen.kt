/*
 * Renders the monthly rating screen. The left column holds the heading, the category chips, the
 * search field and the ranked list. Once a board has loaded, a right-hand panel explains scoring,
 * prizes, the participant threshold and the user's own entry. All state lives in main.leaderboard:
 * the screen reads board, searchText, errorMessage, username and detail from it, writes
 * searchText, and calls loadBoard, selectUser and loadDetail. A click on a podium card or a row
 * calls loadDetail, which opens the detail dialog when vm.detail becomes non-null; clearing
 * vm.detail closes it.
 */
package com.belvalor.desktop.leaderboard.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.f.LeaderboardFilters
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.FramedAvatar
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.components.SectionTitle
import com.belvalor.desktop.ui.components.StatLine
import com.belvalor.desktop.ui.servers.FilterChip
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.LeaderboardBoard
import com.belvalor.shared.data.network.LeaderboardDetail
import com.belvalor.shared.data.network.LeaderboardEntry
import com.belvalor.shared.data.network.LeaderboardPrize
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.PkDialog
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.shop.SendGiftDialog

/**
 * Tints for ranks 1 to 3 only. Any other rank misses the map, and every caller falls back to
 * AppColors.successGreen, so only the top three get a distinct colour on prize trophies, podium
 * cards and row numbers.
 */
private val placeColors = mapOf(
    1 to Color(0xFFFFD24D),
    2 to Color(0xFFC9D2E0),
    3 to Color(0xFFE09A5A),
)

/**
 * Only "active" and "referrals" are matched exactly. Every other string, including an empty or
 * unknown key, gets the streamers label.
 */
private fun tabTitle(appVm: AppViewModel, category: String) = when (category) {
    "active" -> appVm.pickByLanguage("Активность", "Activity", "Aktivität")
    "referrals" -> appVm.pickByLanguage("Рефералы", "Referrals", "Einladungen")
    else -> appVm.pickByLanguage("Стримеры", "Streamers", "Streamer")
}

/**
 * Uses the same fallback as tabTitle: any category other than "active" or "referrals" gets the
 * streaming description. A new category needs a case in both functions to keep the chip title and
 * description in step.
 */
private fun tabDescription(appVm: AppViewModel, category: String) = when (category) {
    "active" -> appVm.pickByLanguage(
        "Считаются посты, лайки на них, подписчики, лайки профиля, комментарии и общение в чужих эфирах.",
        "Counted: posts, the likes on them, followers, profile likes, comments and talking in other people's streams.",
        "Gezählt werden Beiträge, deren Likes, Follower, Profil-Likes, Kommentare und Gespräche in fremden Streams.",
    )
    "referrals" -> appVm.pickByLanguage(
        "Считаются приглашённые за месяц. Приглашённый, который получил галочку, стоит дороже.",
        "Counted: people invited this month. Someone who went on to get verified is worth more.",
        "Gezählt werden diesen Monat Eingeladene. Wer verifiziert wurde, zählt mehr.",
    )
    else -> appVm.pickByLanguage(
        "Считаются эфиры, их общая длительность и отдача зала: лайки, подписки, подарки и чат. Эфир сразу на нескольких площадках стоит больше.",
        "Counted: how many streams, how long in total, and what the room gave back: likes, follows, gifts and chat. Streaming to several platforms at once is worth more.",
        "Gezählt werden Streams, ihre Gesamtdauer und die Resonanz: Likes, Follows, Geschenke und Chat. Gleichzeitig auf mehreren Plattformen zu streamen zählt mehr.",
    )
}

/**
 * Returns null when LeaderboardFilters.daysBetween returns null, and the caller then shows no
 * label. Days take priority over hours: days = 3 and hours = 5 gives "3 days left this month";
 * days = 0 and hours = 5 gives "5 hours left this month"; both zero gives the "results are being
 * counted" text.
 */
private fun timeLeftLabel(appVm: AppViewModel, periodEnd: String): String? {
    // The elvis operator returns from the whole function, so nothing below runs without a
    // days/hours pair.
    val (days, hours) = LeaderboardFilters.daysBetween(periodEnd) ?: return null
    return when {
        days == 0L && hours == 0L -> appVm.pickByLanguage(
            "Итоги подводятся",
            "Results are being counted",
            "Ergebnisse werden ausgewertet",
        )
        // English and German use the singular only for exactly 1, while the Russian text goes
        // through LeaderboardFilters.pluralForm with three word forms.
        days > 0 -> appVm.pickByLanguage(
            "До конца месяца $days ${LeaderboardFilters.pluralForm(days, "день", "дня", "дней")}",
            "$days ${if (days == 1L) "day" else "days"} left this month",
            "Noch $days ${if (days == 1L) "Tag" else "Tage"} in diesem Monat",
        )
        else -> appVm.pickByLanguage(
            "До конца месяца $hours ${LeaderboardFilters.pluralForm(hours, "час", "часа", "часов")}",
            "$hours ${if (hours == 1L) "hour" else "hours"} left this month",
            "Noch $hours ${if (hours == 1L) "Stunde" else "Stunden"} in diesem Monat",
        )
    }
}

/**
 * Any value under 60, zero included, stays in minutes: 45 gives "45 min". Larger values split into
 * whole hours and a remainder: 120 gives "2h", and 135 gives 2 hours with 15 left over, so "2h
 * 15m".
 */
private fun formatDuration(appVm: AppViewModel, minutes: Int): String {
    if (minutes < 60) {
        return appVm.pickByLanguage("$minutes мин", "$minutes min", "$minutes Min.")
    }
    val hours = minutes / 60
    val rest = minutes % 60
    // A zero remainder drops the minutes part, so whole hours print without a trailing "0m".
    return if (rest == 0) {
        appVm.pickByLanguage("$hours ч", "${hours}h", "$hours Std.")
    } else {
        appVm.pickByLanguage("$hours ч $rest мин", "${hours}h ${rest}m", "$hours Std. $rest Min.")
    }
}

/**
 * Entry composable for the rating tab. main.container supplies the language picker, and
 * main.leaderboard holds all board, search and detail state.
 */
@Composable
fun RatingScreen(main: AppController) {
    val appVm = main.container
    val vm = main.leaderboard
    // Keyed on Unit, so loadBoard runs once when the screen enters composition, not on each
    // recomposition. It runs again only if the screen leaves and comes back.
    LaunchedEffect(Unit) { vm.loadBoard() }
    // Read once per composition, so the heading, the list and the side panel all work from the
    // same board value.
    val board = vm.board
    Row(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives this column all the width left after the 1dp divider and the fixed
        // 280dp side panel.
        Column(modifier = Modifier.weight(1f).fillMaxHeight().padding(start = 14.dp, top = 14.dp, end = 14.dp)) {
            // The heading is shifted 42dp right when main.canGoBack() says the header area
            // is covered.
            Column(modifier = Modifier.padding(start = if (main.canGoBack()) 42.dp else 0.dp)) {
                AppText(appVm.pickByLanguage("Рейтинг", "Rating", "Rangliste"), AppTypography.headlineMedium)
                // periodEnd comes from the board, so there is no time-left line while loading or
                // after an error.
                if (board != null) {
                    timeLeftLabel(appVm, board.periodEnd)?.let {
                        AppText(it, AppTypography.bodyMedium)
                    }
                }
            }
            Row(
                modifier = Modifier.padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One chip per key in DefaultSortKeys. A chip shows as selected when vm.username
                // equals its key, and tapping it passes that key to vm.selectUser.
                LeaderboardFilters.DefaultSortKeys.forEach { category ->
                    FilterChip(tabTitle(appVm, category), vm.username == category) {
                        vm.selectUser(category)
                    }
                }
            }
            val searchText = vm.searchText
            AppTextField(
                value = searchText,
                onValueChange = { vm.searchText = it.take(32) },
                placeholder = appVm.pickByLanguage("Поиск по нику", "Search by username", "Nach Nutzername suchen"),
                modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            val errorMessage = vm.errorMessage
            // Branch order matters. The error text shows only while there is no board; if a board
            // is already loaded, a later errorMessage is not shown here and the list stays
            // visible. With no board and no error, the loading text shows.
            when {
                board == null && errorMessage != null -> {
                    AppText(errorMessage, AppTypography.bodyMedium, color = AppColors.lightRed)
                }
                board == null -> {
                    AppText(appVm.pickByLanguage("Загрузка…", "Loading…", "Laden…"), AppTypography.bodyMedium)
                }
                else -> BoardList(board, main)
            }
        }
        // The divider and side panel exist only once a board has loaded. Until then the left
        // column fills the whole row.
        if (board != null) {
            Box(modifier = Modifier.fillMaxHeight().width(1.dp).background(AppColors.whiteOverlay8))
            Column(
                modifier = Modifier.width(280.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SectionTitle(appVm.pickByLanguage("Как считается", "How it is counted", "Wie gezählt wird"))
                // A blank board.category falls back to vm.username when choosing the scoring
                // description.
                AppText(tabDescription(appVm, board.category.ifBlank { vm.username }), AppTypography.bodyMedium)
                SectionTitle(appVm.pickByLanguage("Призы за месяц", "Monthly prizes", "Monatspreise"))
                // Prizes are sorted ascending by place here, whatever order the board delivers
                // them in.
                board.prizes.sortedBy { it.place }.forEach { prize -> PrizeRow(prize, main) }
                ParticipantsNote(board, main)
                // The "You" section appears only when board.me is non-null. It reuses EntryRow, so
                // it is clickable like any list row.
                board.me?.let { me ->
                    SectionTitle(appVm.pickByLanguage("Вы", "You", "Du"))
                    EntryRow(me, main)
                }
            }
        }
    }
    // The dialog sits outside the Row and depends only on vm.detail. Its onClose sets vm.detail to
    // null, which removes it on the next recomposition.
    val detail = vm.detail
    if (detail != null) {
        DetailDialog(detail, main, onClose = { vm.detail = null })
    }
}

@Composable
private fun PrizeRow(prize: LeaderboardPrize, main: AppController) {
    val appVm = main.container
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(AppAssets.cutMedium)
            .background(AppColors.brandBlue)
            .border(1.dp, AppColors.whiteOverlay8, AppAssets.cutMedium)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Places beyond 3 get the green fallback tint from placeColors.
        PkIcon(AppIcons.trophy, 18.dp, placeColors[prize.place] ?: AppColors.successGreen)
        AppText(
            appVm.pickByLanguage("${prize.place} место", "Place ${prize.place}", "Platz ${prize.place}"),
            AppTypography.bodyMedium,
            modifier = Modifier.weight(1f),
            color = AppColors.paleMint,
            maxLines = 1,
        )
        AppText(
            prize.coins.toString(),
            AppTypography.bodyMedium.copy(fontWeight = FontWeight.Bold),
            color = AppColors.lightYellow,
            maxLines = 1,
        )
        // An XP value of zero or below is hidden rather than shown as "+0 XP".
        if (prize.xp > 0) {
            AppText("+${prize.xp} XP", AppTypography.bodySmall, color = AppColors.warningAmber, maxLines = 1)
        }
    }
}

@Composable
private fun ParticipantsNote(board: LeaderboardBoard, main: AppController) {
    val appVm = main.container
    if (board.minParticipants <= 0) {
        return
    }
    if (board.paysOut) {
        AppText(
            appVm.pickByLanguage(
                "Участников: ${board.participants}, призы будут выданы",
                "Participants: ${board.participants}, prizes will be paid",
                "Teilnehmer: ${board.participants}, Preise werden ausgezahlt",
            ),
            AppTypography.bodySmall,
            color = AppColors.warningAmber,
        )
        return
    }
    AppText(
        appVm.pickByLanguage(
            "Участников: ${board.participants} из ${board.minParticipants}",
            "Participants: ${board.participants} of ${board.minParticipants}",
            "Teilnehmer: ${board.participants} von ${board.minParticipants}",
        ),
        AppTypography.bodySmall,
        color = AppColors.lightYellow,
    )
    AppText(
        appVm.pickByLanguage(
            "Призы выдаются, только если за месяц в рейтинге наберётся минимум ${board.minParticipants} участников.",
            "Prizes are only paid if at least ${board.minParticipants} people take part this month.",
            "Preise gibt es nur, wenn diesen Monat mindestens ${board.minParticipants} Personen teilnehmen.",
        ),
        AppTypography.bodySmall,
    )
}

@Composable
private fun BoardList(board: LeaderboardBoard, main: AppController) {
    val appVm = main.container
    val vm = main.leaderboard
    val podium = LeaderboardFilters.topThreeIfBlank(board.entries, vm.searchText)
    val rest = LeaderboardFilters.filterOutTopThree(board.entries, vm.searchText)
    // Both lists empty shows a message instead of the list. Non-blank search text means "nobody
    // found"; otherwise the board itself is empty.
    if (podium.isEmpty() && rest.isEmpty()) {
        AppText(
            if (vm.searchText.isNotBlank()) {
                appVm.pickByLanguage("Никого не нашли", "Nobody found", "Niemand gefunden")
            } else {
                appVm.pickByLanguage(
                    "Пока никого нет. Можно стать первым!",
                    "Nobody here yet. You could be first!",
                    "Noch niemand da. Du könntest der Erste sein!",
                )
            },
            AppTypography.bodyMedium,
        )
        return
    }
    // fillMaxSize lets the list take the space left under the search field. Bottom content padding
    // keeps the last row clear of the window edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        contentPadding = PaddingValues(bottom = 14.dp),
    ) {
        if (podium.isNotEmpty()) {
            // The fixed "podium" key can never equal an entry key, because entryKey always
            // contains a hyphen.
            item(key = "podium") {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Second place on the left, first in the middle, third on the right
                    for (rank in listOf(2, 1, 3)) {
                        // Cards are found by rank, not by list position. A missing rank leaves its
                        // weighted Box empty, so the other cards keep their slots: with only ranks
                        // 1 and 3, the left slot stays blank.
                        val entry = podium.firstOrNull { it.rank == rank }
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            entry?.let { PodiumCard(it, main) }
                        }
                    }
                }
            }
        }
        // Rows are keyed by entryKey so the list can keep item state stable across recompositions
        // while the search filter changes.
        items(rest.size, key = { entryKey(rest[it]) }) { index ->
            EntryRow(rest[index], main)
        }
    }
}

/**
 * Combines rank and userId. LazyColumn keys must be unique within the list, so the list must not
 * hold two entries with the same rank and userId.
 */
private fun entryKey(entry: LeaderboardEntry): Any = "${entry.rank}-${entry.userId}"

@Composable
private fun PodiumCard(entry: LeaderboardEntry, main: AppController) {
    val color = placeColors[entry.rank] ?: AppColors.successGreen
    val shape = AppAssets.cutLarge
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .background(AppColors.brandBlue)
            .border(
                if (entry.isMe) 2.dp else 1.dp,
                if (entry.isMe) AppColors.warningAmber else color.copy(alpha = 0.5f),
                shape,
            )
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(remember { MutableInteractionSource() }, indication = null) {
                // Opens the detail dialog indirectly: loadDetail is expected to fill vm.detail,
                // which RatingScreen watches. The clickable has no indication, so there is no
                // ripple, only the hand cursor.
                main.leaderboard.loadDetail(entry.userId)
            }
            .padding(horizontal = 8.dp, vertical = if (entry.rank == 1) 18.dp else 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        AppText(
            entry.rank.toString(),
            AppTypography.headlineLarge.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp),
            color = color,
        )
        FramedAvatar(
            url = DefaultArtCache.resolveUrl(entry.avatarUri, entry.avatarId),
            name = entry.displayName,
            frameId = entry.avatarFrameId,
            size = if (entry.rank == 1) 68.dp else 54.dp,
        )
        AppText(entry.displayName, AppTypography.titleMedium, maxLines = 1)
        AppText(
            entry.score.toString(),
            AppTypography.bodyMedium.copy(fontWeight = FontWeight.Bold),
            color = AppColors.warningAmber,
            maxLines = 1,
        )
    }
}

@Composable
internal fun EntryRow(entry: LeaderboardEntry, main: AppController) {
    val appVm = main.container
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(AppAssets.cutMedium)
            .background(if (entry.isMe) AppColors.warningAmber.copy(alpha = 0.1f) else AppColors.brandBlue)
            .border(
                1.dp,
                if (entry.isMe) AppColors.warningAmber.copy(alpha = 0.4f) else AppColors.whiteOverlay8,
                AppAssets.cutMedium,
            )
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(remember { MutableInteractionSource() }, indication = null) {
                main.leaderboard.loadDetail(entry.userId)
            }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A rank of 0 or below shows a dash. The fixed 34dp width keeps avatars and names aligned
        // whether the rank has one digit or three.
        AppText(
            if (entry.rank > 0) entry.rank.toString() else "–",
            AppTypography.bodyMedium.copy(fontWeight = FontWeight.Bold),
            modifier = Modifier.width(34.dp),
            color = placeColors[entry.rank] ?: AppColors.successGreen,
            maxLines = 1,
        )
        FramedAvatar(
            url = DefaultArtCache.resolveUrl(entry.avatarUri, entry.avatarId),
            name = entry.displayName,
            frameId = entry.avatarFrameId,
            size = 32.dp,
        )
        Column(modifier = Modifier.weight(1f)) {
            AppText(entry.displayName, AppTypography.titleMedium, maxLines = 1)
            // The second line is dropped for a blank username, so such rows show only the display
            // name.
            if (entry.username.isNotBlank()) {
                AppText(entry.username, AppTypography.bodySmall, maxLines = 1)
            }
        }
        // Adds a "YOU" tag before the score on the user's own row.
        if (entry.isMe) {
            AppText(
                appVm.pickByLanguage("ВЫ", "YOU", "DU"),
                AppTypography.bodySmall.copy(fontWeight = FontWeight.Bold),
                color = AppColors.warningAmber,
                maxLines = 1,
            )
        }
        AppText(
            entry.score.toString(),
            AppTypography.bodyMedium.copy(fontWeight = FontWeight.Bold),
            color = AppColors.warningAmber,
            maxLines = 1,
        )
    }
}

@Composable
private fun DetailDialog(detail: LeaderboardDetail, main: AppController, onClose: () -> Unit) {
    val appVm = main.container
    // Remembered inside DetailDialog, so it resets to false whenever the dialog leaves
    // composition, for example when vm.detail is cleared.
    var gifting by remember { mutableStateOf(false) }
    // While gifting, SendGiftDialog replaces this dialog entirely. It receives the same onClose
    // rather than one that resets gifting, so closing it clears vm.detail instead of going back to
    // the stats view.
    if (gifting) return SendGiftDialog(main, detail.userId, detail.displayName, onClose)
    val stats = detail.stats
    PkDialog(onDismiss = onClose, width = 480.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            FramedAvatar(
                url = DefaultArtCache.resolveUrl(detail.avatarUri, detail.avatarId),
                name = detail.displayName,
                frameId = detail.avatarFrameId,
                size = 54.dp,
            )
            Column(modifier = Modifier.weight(1f)) {
                AppText(detail.displayName, AppTypography.titleLarge, maxLines = 1)
                // The rank prefix appears only for a positive rank: rank 4 with 120 points reads
                // "Place 4 · 120 points this month", while rank 0 reads just "120 points this
                // month".
                AppText(
                    (if (detail.rank > 0) {
                        appVm.pickByLanguage("${detail.rank} место · ", "Place ${detail.rank} · ", "Platz ${detail.rank} · ")
                    } else {
                        ""
                    }) + appVm.pickByLanguage(
                        "${detail.score} очков за месяц",
                        "${detail.score} points this month",
                        "${detail.score} Punkte diesen Monat",
                    ),
                    AppTypography.bodyMedium,
                    color = AppColors.warningAmber,
                )
            }
        }
        // The stat list is capped at 360dp and scrolls past that, keeping the buttons below it in
        // view.
        Column(
            modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Chooses the stat set by category with the same fallback as tabTitle: anything other
            // than "active" or "referrals" gets the streaming stats.
            when (detail.category) {
                "active" -> {
                    StatLine(appVm.pickByLanguage("Постов", "Posts", "Beiträge"), stats.posts.toString())
                    StatLine(
                        appVm.pickByLanguage("Лайков на постах", "Likes on their posts", "Likes auf Beiträgen"),
                        stats.postLikesReceived.toString(),
                    )
                    StatLine(appVm.pickByLanguage("Лайков профиля", "Profile likes", "Profil-Likes"), stats.profileLikes.toString())
                    StatLine(
                        appVm.pickByLanguage("Новых подписчиков", "New followers", "Neue Follower"),
                        stats.followersGained.toString(),
                    )
                    StatLine(appVm.pickByLanguage("Комментариев", "Comments", "Kommentare"), stats.comments.toString())
                    StatLine(
                        appVm.pickByLanguage("Сообщений в чужих эфирах", "Messages in other streams", "Nachrichten in fremden Streams"),
                        stats.streamChatWritten.toString(),
                    )
                    StatLine(appVm.pickByLanguage("Поставил лайков", "Likes given", "Vergebene Likes"), stats.likesGiven.toString())
                    StatLine(appVm.pickByLanguage("Подписался на", "Follows given", "Gefolgt"), stats.followsGiven.toString())
                }
                "referrals" -> {
                    StatLine(
                        appVm.pickByLanguage("Приглашено за месяц", "Invited this month", "Diesen Monat eingeladen"),
                        stats.invitedThisPeriod.toString(),
                    )
                    StatLine(
                        appVm.pickByLanguage("Приглашено всего", "Invited in total", "Insgesamt eingeladen"),
                        stats.invitedTotal.toString(),
                    )
                    StatLine(appVm.pickByLanguage("С галочкой", "Verified", "Verifiziert"), stats.verifiedInvites.toString())
                }
                else -> {
                    StatLine(appVm.pickByLanguage("Всего эфиров", "Streams", "Streams"), stats.streams.toString())
                    // Streaming minutes go through formatDuration, so 135 shows as "2h 15m" rather
                    // than a raw minute count.
                    StatLine(
                        appVm.pickByLanguage("Всего в эфире", "Total time live", "Gesamte Sendezeit"),
                        formatDuration(appVm, stats.streamMinutes),
                    )
                    StatLine(
                        appVm.pickByLanguage("Самый длинный эфир", "Longest stream", "Längster Stream"),
                        formatDuration(appVm, stats.longestStreamMinutes),
                    )
                    StatLine(appVm.pickByLanguage("Лайки на эфирах", "Likes on streams", "Likes bei Streams"), stats.streamLikes.toString())
                    StatLine(
                        appVm.pickByLanguage("Сообщений в чате", "Chat messages", "Chat-Nachrichten"),
                        stats.streamChatReceived.toString(),
                    )
                    StatLine(
                        appVm.pickByLanguage("Новых подписчиков", "New followers", "Neue Follower"),
                        stats.followersGained.toString(),
                    )
                    StatLine(
                        appVm.pickByLanguage("Подарено коинов", "Coins gifted", "Geschenkte Coins"),
                        stats.streamGiftCoins.toString(),
                    )
                    // The platforms line is skipped when the list is empty; otherwise the names
                    // are joined with ", ".
                    if (stats.platforms.isNotEmpty()) {
                        StatLine(
                            appVm.pickByLanguage("Где стримил", "Where they streamed", "Wo gestreamt wurde"),
                            stats.platforms.joinToString(", "),
                        )
                    }
                }
            }
            // The prize block appears only when detail.prize is non-null. XP is listed only when
            // positive, as in PrizeRow.
            detail.prize?.let { prize ->
                Spacer(Modifier.height(6.dp))
                SectionTitle(appVm.pickByLanguage("Приз за место", "Prize for this place", "Preis für diesen Platz"))
                StatLine(appVm.pickByLanguage("Коины", "Coins", "Coins"), prize.coins.toString())
                if (prize.xp > 0) {
                    StatLine("XP", prize.xp.toString())
                }
                AppText(
                    appVm.pickByLanguage(
                        "Награда приходит в конце месяца, когда рейтинг обнуляется.",
                        "The prize is paid at the end of the month, when the rating resets.",
                        "Der Preis wird am Monatsende ausgezahlt, wenn die Rangliste zurückgesetzt wird.",
                    ),
                    AppTypography.bodySmall,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // onClose runs before openProfile, so the dialog state is cleared before navigation
            // happens.
            AppButton(
                appVm.pickByLanguage("Открыть профиль", "Open the profile", "Profil öffnen"),
                onClick = {
                    onClose()
                    main.openProfile(detail.userId)
                },
                height = 36.dp,
                compact = true,
            )
            // No gift button on the user's own entry; for anyone else, it flips gifting, which
            // swaps in SendGiftDialog on the next recomposition.
            if (!detail.isMe) {
                AppButton(
                    appVm.pickByLanguage("Подарок", "Send a gift", "Geschenk"),
                    onClick = { gifting = true },
                    height = 36.dp,
                    compact = true,
                )
            }
            // Calls the same onClose as dismissing the dialog, which clears vm.detail.
            AppButton(
                appVm.pickByLanguage("Закрыть", "Close", "Schließen"),
                onClick = onClose,
                role = DisplayRole.Secondary,
                height = 36.dp,
                compact = true,
            )
        }
    }
}
