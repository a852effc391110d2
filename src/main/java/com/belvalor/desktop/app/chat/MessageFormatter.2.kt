/*
 * Turns network message models into ChatLine rows, builds the combined chat list, keeps message
 * lists ordered, and produces the localized text the chat screens show: times, date labels,
 * last-seen lines, previews and system notices. Each text method passes its Russian, English and
 * German variants to localize, which returns the Russian text for any language other than German
 * or English. Time methods take the clock and zone as parameters, so the same instant can be
 * formatted against a fixed "now" when tested. Apart from the constant formatter and reaction
 * tables, the object keeps no state, so every call depends only on its arguments.
 */
package com.belvalor.desktop.app.chat

import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.net.StickerCache
import com.belvalor.shared.data.network.CommunityChatGroup
import com.belvalor.shared.data.network.CommunityMessage
import com.belvalor.shared.data.network.DirectConversation
import com.belvalor.shared.data.network.DirectMessage
import com.belvalor.shared.data.settings.AppLanguage
import com.belvalor.shared.domain.model.UserProfile
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object MessageFormatter {
    private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * getReactionKeys returns the keys in this order, and emojiFor looks each one up in
     * REACTION_EMOJI.
     */
    private val REACTION_KEYS = listOf("heart", "fire", "laugh", "wow", "sad", "like")
    private val REACTION_EMOJI = mapOf(
        "heart" to "❤️",
        "fire" to "🔥",
        "laugh" to "😂",
        "wow" to "😮",
        "sad" to "😢",
        "like" to "👍"
    )

    /**
     * Returns null both for a null input and for a string Instant.parse rejects, because
     * runCatching turns the parse exception into null; callers treat both cases as "no timestamp".
     */
    fun parseInstant(value: String?): Instant? = runCatching { value?.let(Instant::parse) }.getOrNull()

    /**
     * A line counts as mine only when its senderId equals currentUserId exactly; missing reactions
     * become an empty list and a missing own reaction becomes an empty string.
     */
    fun toDirectChatMessage(message: DirectMessage, currentUserId: String): ChatLine = ChatLine(
        id = message.id,
        senderId = message.senderId,
        mine = message.senderId == currentUserId,
        text = message.text.orEmpty(),
        mediaUri = MediaUrlResolver.resolveMediaUrl(message.mediaUri),
        mediaType = message.mediaType,
        thumbnail = MediaUrlResolver.resolveMediaUrl(message.thumbnailUri),
        width = message.mediaWidth,
        height = message.mediaHeight,
        createdAt = message.createdAt,
        editedAt = message.editedAt,
        read = message.isRead,
        quote = message.replyTo?.let { reply ->
            Quote(
                id = reply.id,
                senderName = reply.displayName,
                text = reply.text,
                mediaType = reply.mediaType
            )
        },
        forwardedFrom = message.forwardedFrom,
        reactions = message.reactions.orEmpty().map { LineReaction(it.reaction, it.count) },
        myReaction = message.myReaction.orEmpty(),
        gift = message.gift,
        worldInvite = message.worldInvite,
        call = message.call,
        voice = message.voice,
        file = message.file,
        conversationId = message.conversationId
    )

    /**
     * A null senderId becomes an empty string, and the explicit null check keeps such a line from
     * counting as mine; missing media sizes become 0.
     */
    fun toCommunityChatMessage(message: CommunityMessage, currentUserId: String): ChatLine = ChatLine(
        id = message.id,
        senderId = message.senderId.orEmpty(),
        senderName = message.senderName,
        senderUsername = message.senderUsername,
        senderAvatar = DefaultArtCache.resolveUrl(message.senderAvatarUri, message.senderAvatarId),
        senderFrame = message.senderAvatarFrameId,
        roleName = message.senderRoleName,
        roleColor = message.senderRoleColor,
        mine = message.senderId != null && message.senderId == currentUserId,
        text = message.body.orEmpty(),
        mediaUri = MediaUrlResolver.resolveMediaUrl(message.mediaUri),
        mediaType = message.mediaType,
        thumbnail = MediaUrlResolver.resolveMediaUrl(message.thumbnailUri),
        width = message.mediaWidth ?: 0,
        height = message.mediaHeight ?: 0,
        createdAt = message.createdAt,
        editedAt = message.editedAt,
        readCount = message.readCount,
        quote = message.replyTo?.let { reply ->
            Quote(
                id = reply.id,
                senderName = reply.senderName,
                text = reply.body,
                mediaType = reply.mediaType,
                deleted = reply.deleted
            )
        },
        forwardedFrom = message.forwardedFrom,
        reactions = message.reactions.orEmpty().map { LineReaction(it.reaction, it.count) },
        myReaction = message.myReaction.orEmpty(),
        voice = message.voice,
        systemEvent = message.systemEvent.orEmpty(),
        systemActor = message.systemActor.orEmpty(),
        systemTarget = message.systemTarget.orEmpty(),
        channelPost = message.channelPost,
        pinned = message.pinned,
        topicId = message.topicId
    )

    /**
     * Directs with a blank partner id and groups with community id 0 are dropped; distinctBy keeps
     * the first entry for each id. Friends who already have a direct conversation are left out and
     * appended after all chats, sorted by name.
     */
    fun buildChatList(
        directs: List<DirectConversation>,
        friends: List<UserProfile>,
        groups: List<CommunityChatGroup>,
        query: String?
    ): List<ChatListItem> {
        val directItems = directs
            .filter { it.partner.userId.isNotBlank() }
            .distinctBy { it.partner.userId }
            .map { ChatListItem.Direct(it) as ChatListItem }
        val groupItems = groups
            .filter { it.communityId != 0L }
            .distinctBy { it.communityId }
            .map { ChatListItem.Group(it) as ChatListItem }
        // The comparators wrap each other, so pinned items come first, then a direct whose
        // partnerId equals the query, then the newest activity; sortedWith is stable, so full ties
        // keep directs ahead of groups in input order.
        val combined = (directItems + groupItems)
            .sortedWith(TimestampComparator(MatchingKeyComparator(FlagComparator(), query.orEmpty())))
        // Built from every direct, including ones filtered out above, so any friend with a
        // conversation entry is excluded from the contacts tail.
        val contactIds = directs.asSequence().map { it.partner.userId }.toHashSet()
        val contacts = friends
            .asSequence()
            .filter { it.userId.isNotBlank() && it.userId !in contactIds }
            .distinctBy { it.userId }
            .sortedWith(DisplayNameComparator(String.CASE_INSENSITIVE_ORDER))
            .map { ChatListItem.Friend(it) as ChatListItem }
            .toList()
        return combined + contacts
    }

    fun matchesSearch(item: ChatListItem, query: String): Boolean {
        // Only one leading "@" is removed after trimming, so " @ann " searches for "ann"; an empty
        // needle matches every item.
        val needle = query.trim().removePrefix("@")
        if (needle.isEmpty()) return true
        return when (item) {
            is ChatListItem.Direct ->
                item.value.partner.displayName.contains(needle, ignoreCase = true) ||
                    item.value.partner.username.contains(needle, ignoreCase = true)
            is ChatListItem.Group ->
                item.value.name.contains(needle, ignoreCase = true) ||
                    item.value.username.contains(needle, ignoreCase = true)
            is ChatListItem.Friend ->
                item.value.displayName.contains(needle, ignoreCase = true) ||
                    item.value.username.contains(needle, ignoreCase = true)
        }
    }

    /**
     * An existing id is replaced in place without reordering. Otherwise lines with id 0 or below
     * stay unsorted at the end: for ids [3, 5, -1], adding 4 gives [3, 4, 5, -1] and adding -2
     * gives [3, 5, -1, -2].
     */
    fun upsertMessage(list: List<ChatLine>, message: ChatLine): List<ChatLine> {
        val index = list.indexOfFirst { it.id == message.id }
        if (index >= 0) {
            return list.toMutableList().also { it[index] = message }
        }
        val (confirmed, unconfirmed) = list.partition { it.id > 0L }
        if (message.id <= 0L) return confirmed + unconfirmed + message
        return (confirmed + message).sortedBy { it.id } + unconfirmed
    }

    /**
     * Incoming lines win when ids clash and are appended in their own order after the sorted
     * leftovers: existing [1, 2, 3] merged with incoming [3, 4] gives [1, 2, new 3, 4].
     */
    fun mergeMessages(existing: List<ChatLine>, incoming: List<ChatLine>): List<ChatLine> {
        val incomingIds = incoming.mapTo(HashSet()) { it.id }
        return existing
            .filter { it.id !in incomingIds }
            .sortedBy { it.id } + incoming
    }

    /**
     * Two lines are grouped when they share a non-blank sender, neither is a system event, they
     * are less than 5 minutes apart, and they fall on the same local day.
     */
    fun isSameGroup(message: ChatLine, previous: ChatLine?): Boolean {
        previous ?: return false
        if (message.hasSystemEvent() || previous.hasSystemEvent()) return false
        if (message.senderId.isBlank() || message.senderId != previous.senderId) return false
        // If either timestamp cannot be parsed, the lines are treated as grouped.
        val prevTime = parseInstant(previous.createdAt) ?: return true
        val msgTime = parseInstant(message.createdAt) ?: return true
        // A later previous line gives a negative count, which stays below 5 and so still groups.
        val minutes = Duration.between(prevTime, msgTime).toMinutes()
        if (minutes >= 5) return false
        // Messages at 23:58 and 00:01 are only 3 minutes apart but fall on different local dates,
        // so they start a new group.
        return parseLocalDate(message.createdAt) == parseLocalDate(previous.createdAt)
    }

    fun parseLocalDate(value: String, zoneId: ZoneId = ZoneId.systemDefault()): LocalDate? =
        parseInstant(value)?.atZone(zoneId)?.toLocalDate()

    fun formatTime(value: String, zoneId: ZoneId = ZoneId.systemDefault()): String = parseInstant(value)
        ?.atZone(zoneId)
        ?.format(TIME_FORMAT)
        .orEmpty()

    /**
     * Days other than today and yesterday show day and month names in the language's locale, with
     * the year added only when it differs from today's year; German puts a period after the day.
     */
    fun formatDateLabel(date: LocalDate, today: LocalDate, language: AppLanguage): String = when {
        date == today -> localize(language, "Сегодня", "Today", "Heute")
        date == today.minusDays(1) -> localize(language, "Вчера", "Yesterday", "Gestern")
        else -> {
            val pattern = if (date.year == today.year) {
                if (language == AppLanguage.German) "d. MMMM" else "d MMMM"
            } else {
                if (language == AppLanguage.German) "d. MMMM yyyy" else "d MMMM yyyy"
            }
            date.format(DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag(language.code)))
        }
    }

    fun formatMessageTime(
        value: String?,
        language: AppLanguage,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): String {
        // Unparsable or null input gives an empty string instead of a time.
        val instant = parseInstant(value) ?: return ""
        val localTime = instant.atZone(zoneId)
        val today = now.atZone(zoneId).toLocalDate()
        val messageDate = localTime.toLocalDate()

        return when {
            messageDate == today -> localTime.format(TIME_FORMAT)
            messageDate == today.minusDays(1) -> localize(language, "вчера", "yesterday", "gestern")
            // Counts whole days between local midnights; a date within the last week shows a short
            // weekday name, and a date after today gives a negative count, which also lands here.
            Duration.between(messageDate.atStartOfDay(), today.atStartOfDay()).toDays() < 7 ->
                localTime.format(DateTimeFormatter.ofPattern("EE", Locale.forLanguageTag(language.code)))
            messageDate.year == today.year -> localTime.format(DateTimeFormatter.ofPattern("dd.MM"))
            else -> localTime.format(DateTimeFormatter.ofPattern("dd.MM.yy"))
        }
    }

    fun formatLastSeen(
        isOnline: Boolean,
        value: String,
        language: AppLanguage,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): String? {
        // Online status wins over any timestamp; an unparsable timestamp gives null, so the caller
        // can show nothing.
        if (isOnline) return localize(language, "в сети", "online", "online")
        val instant = parseInstant(value) ?: return null
        // A timestamp in the future is clamped to zero and so reads as "just now".
        val duration = Duration.between(instant, now).coerceAtLeast(Duration.ZERO)
        val minutes = duration.toMinutes()
        if (minutes < 1) return localize(language, "был(а) только что", "last seen just now", "zuletzt gerade eben")
        if (minutes < 60) {
            return localize(
                language,
                "был(а) $minutes ${pluralize(minutes, "минуту", "минуты", "минут")} назад",
                "last seen $minutes ${if (minutes == 1L) "minute" else "minutes"} ago",
                "zuletzt vor $minutes ${if (minutes == 1L) "Minute" else "Minuten"}"
            )
        }
        // Ninety minutes is 1 whole hour here, giving "last seen 1 hour ago".
        val hours = duration.toHours()
        if (hours < 24) {
            return localize(
                language,
                "был(а) $hours ${pluralize(hours, "час", "часа", "часов")} назад",
                "last seen $hours ${if (hours == 1L) "hour" else "hours"} ago",
                "zuletzt vor $hours ${if (hours == 1L) "Stunde" else "Stunden"}"
            )
        }
        val localTime = instant.atZone(zoneId)
        val timeText = localTime.format(TIME_FORMAT)
        val today = now.atZone(zoneId).toLocalDate()
        // Only reached once 24 hours have passed: if now is 23:00 and the user was last seen
        // yesterday at 22:00, the gap is 25 hours and the text is "yesterday at 22:00".
        if (localTime.toLocalDate() == today.minusDays(1)) {
            return localize(
                language,
                "был(а) вчера в $timeText",
                "last seen yesterday at $timeText",
                "zuletzt gestern um $timeText"
            )
        }
        // The quoted words are literal text in the pattern; the year appears only when it differs
        // from today's year.
        val datePattern = when (language) {
            AppLanguage.German -> if (localTime.year == today.year) "d. MMMM 'um' HH:mm" else "d. MMMM yyyy 'um' HH:mm"
            AppLanguage.English -> if (localTime.year == today.year) "d MMMM 'at' HH:mm" else "d MMMM yyyy 'at' HH:mm"
            else -> if (localTime.year == today.year) "d MMMM 'в' HH:mm" else "d MMMM yyyy 'в' HH:mm"
        }
        val dateText = localTime.format(DateTimeFormatter.ofPattern(datePattern, Locale.forLanguageTag(language.code)))
        return localize(
            language,
            "был(а) $dateText",
            "last seen $dateText",
            "zuletzt $dateText"
        )
    }

    /**
     * Checks run in a fixed priority: gift, world invite, emoji-only line, text with sticker tags
     * replaced, then the attachment label.
     */
    fun messagePreview(message: ChatLine, language: AppLanguage): String {
        // The English name falls back to the Russian one when blank, and the German name falls
        // back to the English one.
        message.gift?.let { gift ->
            return localize(
                language,
                "Подарок «${gift.nameRu}»",
                "Gift \"${gift.nameEn.ifBlank { gift.nameRu }}\"",
                "Geschenk \"${gift.nameDe.ifBlank { gift.nameEn }}\""
            )
        }
        message.worldInvite?.let { invite ->
            return localize(
                language,
                "Приглашение в мир «${invite.worldName}»",
                "Invite to the world \"${invite.worldName}\"",
                "Einladung in die Welt \"${invite.worldName}\""
            )
        }
        if (message.isEmojiOnly()) return localize(language, "Стикер", "Sticker", "Sticker")
        if (message.text.isNotBlank()) {
            return StickerCache.replaceStickerTags(
                message.text,
                localize(language, "Стикер", "Sticker", "Sticker")
            )
        }
        return attachmentLabel(message.mediaType, message.file?.name, language)
    }

    /**
     * Any non-null file name is returned as is, even if blank; "gif" is matched before video, and
     * every other non-null type is labelled as a photo.
     */
    fun attachmentLabel(mediaType: String?, fileName: String?, language: AppLanguage): String {
        fileName?.let { return it }
        return when {
            mediaType == null -> ""
            mediaType == "voice" || mediaType.startsWith("audio/") ->
                localize(language, "Голосовое сообщение", "Voice message", "Sprachnachricht")
            mediaType == "gif" || mediaType == "image/gif" -> "GIF"
            mediaType == "video" || mediaType.startsWith("video/") ->
                localize(language, "Видео", "Video", "Video")
            else -> localize(language, "Фото", "Photo", "Foto")
        }
    }

    fun systemEventText(message: ChatLine, language: AppLanguage): String {
        // A blank actor is shown as "Someone"; the target is inserted as is, even when empty, and
        // an unknown event code shows the line's own text.
        val actor = message.systemActor.ifBlank { localize(language, "Кто-то", "Someone", "Jemand") }
        val target = message.systemTarget
        return when (message.systemEvent) {
            "promote" -> localize(
                language,
                "$actor назначил $target администратором",
                "$actor made $target an admin",
                "$actor hat $target zum Admin gemacht"
            )
            "demote" -> localize(
                language,
                "$actor снял $target с админов",
                "$actor removed $target as admin",
                "$actor hat $target die Admin-Rolle entzogen"
            )
            "kick" -> localize(
                language,
                "$actor исключил $target",
                "$actor removed $target",
                "$actor hat $target entfernt"
            )
            "ban" -> localize(
                language,
                "$actor заблокировал $target",
                "$actor banned $target",
                "$actor hat $target gesperrt"
            )
            "pin" -> localize(
                language,
                "$actor закрепил сообщение",
                "$actor pinned a message",
                "$actor hat eine Nachricht angepinnt"
            )
            "join" -> localize(
                language,
                "$actor присоединился к сообществу",
                "$actor joined the community",
                "$actor ist der Community beigetreten"
            )
            "leave" -> localize(
                language,
                "$actor вышел из сообщества",
                "$actor left the community",
                "$actor hat die Community verlassen"
            )
            "edit_profile" -> localize(
                language,
                "$actor изменил профиль сообщества",
                "$actor changed the community profile",
                "$actor hat das Community-Profil geändert"
            )
            else -> message.text
        }
    }

    /**
     * Unknown reason codes fall through to the generic "turned off direct messages" notice.
     */
    fun privacyNotice(reason: String, language: AppLanguage): String = when (reason) {
        "blocked_by_me" ->
            localize(language, "Вы заблокировали этого пользователя", "You blocked this user", "Du hast diesen Nutzer blockiert")
        "friends" ->
            localize(language, "Личка закрыта: писать могут только друзья", "Inbox closed: only friends can message", "Postfach geschlossen: nur Freunde können schreiben")
        "followers" ->
            localize(language, "Личка закрыта: писать могут только подписчики", "Inbox closed: only followers can message", "Postfach geschlossen: nur Follower können schreiben")
        "selected" ->
            localize(language, "Личка закрыта: писать могут только выбранные люди", "Inbox closed: only selected people can message", "Postfach geschlossen: nur ausgewählte Personen können schreiben")
        "blocked" ->
            localize(language, "Вы не можете написать этому пользователю", "You cannot message this user", "Du kannst diesem Nutzer nicht schreiben")
        else ->
            localize(language, "Пользователь закрыл личные сообщения", "This user has turned off direct messages", "Dieser Nutzer hat Direktnachrichten deaktiviert")
    }

    // Cuts at the limit without splitting a surrogate pair or an open "<emodzi." tag.
    fun truncate(text: String, limit: Int = 1000): String {
        // With limit 10 and text "abc<emodzi.x>...", the nearest tag start before the cut is at 3
        // and its '>' is at 12, which is past 10, so the result is "abc".
        if (text.length <= limit) return text
        var cut = limit
        // Moves back one character so that a surrogate pair is never left half-cut at the
        // boundary.
        if (cut > 0 && text[cut - 1].isHighSurrogate()) cut--
        val tagStart = text.lastIndexOf("<emodzi.", cut - 1)
        // Only the last tag opening before the cut is checked; a tag that closes before the cut is
        // kept whole.
        if (tagStart >= 0 && text.indexOf('>', tagStart) >= cut) cut = tagStart
        return text.substring(0, cut)
    }

    fun sanitizeUsername(value: String): String = value
        .trimStart('@')
        .filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' }
        .take(10)

    fun isValidUsername(value: String): Boolean =
        value.length in 3..10 && sanitizeUsername(value) == value

    /**
     * Picks the Russian plural form: 11 to 14 take the many form, other numbers ending in 1 the
     * one form, and numbers ending in 2 to 4 the few form. For example, 21 is one, 12 is many and
     * 23 is few.
     */
    fun pluralize(n: Long, one: String, few: String, many: String): String {
        val mod100 = n % 100
        val mod10 = n % 10
        return when {
            mod100 in 11..14 -> many
            mod10 == 1L -> one
            mod10 in 2..4 -> few
            else -> many
        }
    }

    fun getReactionKeys(): List<String> = REACTION_KEYS

    fun emojiFor(key: String): String = REACTION_EMOJI[key] ?: key

    private fun localize(language: AppLanguage, ru: String, en: String, de: String): String = when (language) {
        AppLanguage.German -> de
        AppLanguage.English -> en
        else -> ru
    }

    /** Most recent activity first; items without any activity count as the epoch. */
    private class TimestampComparator(
        private val comparator: Comparator<ChatListItem>,
    ) : Comparator<ChatListItem> {
        /**
         * Runs the wrapped comparator first and falls back to time only on a tie, so pinning and
         * the query match always outrank recency.
         */
        override fun compare(o1: ChatListItem, o2: ChatListItem): Int {
            val delta = comparator.compare(o1, o2)
            if (delta != 0) return delta
            val first = o1.lastActivity ?: Instant.EPOCH
            val second = o2.lastActivity ?: Instant.EPOCH
            return second.compareTo(first)
        }
    }

    /** Pinned items first. */
    private class FlagComparator : Comparator<ChatListItem> {
        override fun compare(o1: ChatListItem, o2: ChatListItem): Int {
            // Because true compares above false, reversing the operands puts pinned items first.
            return o2.isPinned.compareTo(o1.isPinned)
        }
    }

    /** Direct chats with the given partner first. */
    private class MatchingKeyComparator(
        private val comparator: Comparator<ChatListItem>,
        private val key: String,
    ) : Comparator<ChatListItem> {
        override fun compare(o1: ChatListItem, o2: ChatListItem): Int {
            val delta = comparator.compare(o1, o2)
            if (delta != 0) return delta
            // The key is compared for exact equality with partnerId, not as a substring, and
            // groups never match.
            val first = o1 is ChatListItem.Direct && o1.partnerId == key
            val second = o2 is ChatListItem.Direct && o2.partnerId == key
            return second.compareTo(first)
        }
    }

    /** Compares profiles by display name, falling back to the username when it is blank. */
    private class DisplayNameComparator(
        private val comparator: Comparator<String>,
    ) : Comparator<UserProfile> {
        /**
         * Each profile is compared by its display name, or by its username when the display name
         * is blank, using the given string order.
         */
        override fun compare(o1: UserProfile, o2: UserProfile): Int =
            comparator.compare(
                o1.displayName.ifBlank { o1.username },
                o2.displayName.ifBlank { o2.username },
            )
    }

    private class MessageIdComparator : Comparator<ChatLine> {
        /**
         * Orders lines by ascending id.
         */
        override fun compare(o1: ChatLine, o2: ChatLine): Int =
            o1.id.compareTo(o2.id)
    }

    private class SequenceIdComparator : Comparator<ChatLine> {
        /**
         * Orders lines by ascending id.
         */
        override fun compare(o1: ChatLine, o2: ChatLine): Int =
            o1.id.compareTo(o2.id)
    }
}
