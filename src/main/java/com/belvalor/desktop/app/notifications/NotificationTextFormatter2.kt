/*
 * Turns app notifications into display text in Russian, German or English. A shared picker chooses
 * among three literal variants. Mission descriptions combine a title looked up by key with an
 * optional reward suffix. buildMessage branches on the notification type string and returns null
 * for types it does not handle. For the types it does handle, it joins a subject line with
 * optional payload details, one per line.
 */
package com.belvalor.desktop.app.notifications

import com.belvalor.shared.data.settings.AppLanguage
import com.belvalor.shared.domain.model.AppNotification

/**
 * Forwards to the private picker, so callers in other files get the same fallback rule as the code
 * here.
 */
internal fun localize(
    language: AppLanguage,
    russian: String,
    english: String,
    german: String,
): String = pickByLanguage(language, russian, english, german)

/**
 * Only Russian and German map to their own strings; every other AppLanguage value falls through to
 * English.
 */
private fun pickByLanguage(
    language: AppLanguage,
    russian: String,
    english: String,
    german: String,
): String = when (language) {
    AppLanguage.Russian -> russian
    AppLanguage.German -> german
    else -> english
}

internal fun birthdayGreeting(language: AppLanguage): String = pickByLanguage(
    language,
    russian = "С днем рождения! ",
    english = "Happy birthday! ",
    german = "Alles Gute zum Geburtstag! ",
)

internal fun describeMission(notification: AppNotification, language: AppLanguage): String =
    buildMissionTitle(notification, language)

private fun buildMissionTitle(notification: AppNotification, language: AppLanguage): String {
    // Payload values are stringified, so a blank value or the literal text "null" counts as
    // missing and the entity id is used instead; if that is also null, the key becomes an empty
    // string.
    val key = notification.payload["missionKey"]?.toString()
        ?.takeIf { it.isNotBlank() && it != "null" }
        ?: notification.entityId.orEmpty()
    val title = MissionTexts.getTitle(key, language)
    // Cutting at the first '.' drops any fraction, so "150.0" gives 150. A missing or non-numeric
    // value gives 0, and any value that is not above zero (e.g. "-5") leaves just the title.
    val rewardExact = notification.payload["reward"]?.toString()
        ?.substringBefore('.')
        ?.toIntOrNull()
        ?: 0
    return if (rewardExact > 0) {
        // All three variants are identical, so only the title varies by language; title "X" with
        // reward 150 yields "X · +150 Pickle Coin".
        pickByLanguage(
            language,
            russian = "$title · +$rewardExact Pickle Coin",
            english = "$title · +$rewardExact Pickle Coin",
            german = "$title · +$rewardExact Pickle Coin",
        )
    } else {
        title
    }
}

internal fun buildMessage(notification: AppNotification, language: AppLanguage): String? {
    // Used only to choose which frame-name field to read further down.
    val ru = language.code == "ru"
    // Announcements return early: the heading alone, or "heading · title" when a usable title is
    // present.
    if (notification.type == "announcement") {
        val title = notification.payload["title"]?.toString()?.takeIf { it.isNotBlank() && it != "null" }
        val heading = localize(language, "Новое объявление", "New announcement", "Neue Ankündigung")
        return if (title != null) "$heading · $title" else heading
    }
    if (notification.type == "moderation_username_changed") {
        val username = notification.payload["username"]?.toString().orEmpty()
        // Only a payload value equal to Boolean true sets forced; a String "true" does not compare
        // equal and gives the administrator wording.
        val forced = notification.payload["forced"] == true
        val reason = notification.payload["reason"]?.toString()?.takeIf { it.isNotBlank() && it != "null" }
        val base = if (forced)
            localize(language,
                russian = "Ваш юзернейм являлся заблокированным и был изменён на $username",
                english = "Your username was blocked and has been changed to $username",
                german = "Dein Benutzername war gesperrt und wurde in $username geändert")
        else
            localize(language,
                russian = "Администратор изменил ваш юзернейм на $username",
                english = "An administrator changed your username to $username",
                german = "Ein Administrator hat deinen Benutzernamen in $username geändert")
        // The reason goes on its own line after the base sentence; this branch returns before the
        // shared detail lines below, so note and ban data are ignored here.
        return if (reason == null) base else "$base\n${localize(language, "Причина: ", "Reason: ", "Grund: ")}$reason"
    }

    // Unlisted types leave the function with null, so callers must expect no message for them.
    val subject = when (notification.type) {
        "moderation_post_removed" -> localize(language, "Ваш пост удалён модерацией", "Your post was removed by moderation", "Dein Beitrag wurde von der Moderation entfernt")
        "moderation_stream_stopped" -> localize(language, "Ваш эфир остановлен модерацией", "Your stream was stopped by moderation", "Dein Stream wurde von der Moderation gestoppt")
        "moderation_comment_removed" -> localize(language, "Ваш комментарий удалён модерацией", "Your comment was removed by moderation", "Dein Kommentar wurde von der Moderation entfernt")
        "moderation_world_removed" -> localize(language, "Ваш мир удалён модерацией", "Your world was removed by moderation", "Deine Welt wurde von der Moderation entfernt")
        "moderation_content_removed" -> localize(language, "Ваша публикация удалена модерацией", "Your publication was removed by moderation", "Deine Veröffentlichung wurde von der Moderation entfernt")

        "avatar_frame_granted" -> {
            // Every non-Russian language, German included, reads frameNameEn; if the chosen field
            // is absent, the quotes enclose an empty name.
            val displayName = if (ru) {
                notification.payload["frameName"]?.toString()
            } else {
                notification.payload["frameNameEn"]?.toString()
            }.orEmpty()
            localize(language,
                russian = "Вам выдали коллекционную рамку «$displayName». Наденьте её в настройках профиля.",
                english = "You were given the collectible frame \"$displayName\". Put it on from your profile settings.",
                german = "Du hast den Sammlerrahmen „$displayName“ erhalten. Aktiviere ihn in deinen Profileinstellungen.")
        }

        "moderation_appeal_decided" -> {
            // The same strict Boolean check as forced: anything other than true selects the
            // rejection text.
            val approved = notification.payload["approved"] == true
            when {
                approved -> localize(language, "Апелляция одобрена, блокировка снята", "Appeal approved, the ban was lifted", "Einspruch angenommen, die Sperre wurde aufgehoben")
                else -> localize(language, "Апелляция отклонена", "Appeal rejected", "Einspruch abgelehnt")
            }
        }

        "moderation_stream_ban" -> localize(language, "Вам запрещено вести трансляции", "You are banned from streaming", "Dir ist das Streamen untersagt")
        "moderation_profile_wiped" -> localize(language, "Весь контент вашего профиля удалён", "All of your profile content was removed", "Alle Inhalte deines Profils wurden entfernt")
        "moderation_world_ban" -> localize(language, "Вам запрещено открывать миры", "You are banned from opening worlds", "Dir ist das Öffnen von Welten untersagt")

        "admin_coin_adjustment" -> {
            // Parsed like the mission reward but as Long. Missing data gives 0 and reads as
            // receiving 0 coins; "-25.5" becomes -25 and reads as 25 coins taken.
            val amount = notification.payload["amount"]?.toString()?.substringBefore('.')?.toLongOrNull() ?: 0L
            when {
                amount >= 0L -> localize(language, "Вам начислено $amount Pickle Coin", "You received $amount Pickle Coin", "Du hast $amount Pickle Coin erhalten")
                else -> localize(language, "С вашего баланса списано ${kotlin.math.abs(amount)} Pickle Coin", "${kotlin.math.abs(amount)} Pickle Coin were taken from your balance", "${kotlin.math.abs(amount)} Pickle Coin wurden von deinem Guthaben abgezogen")
            }
        }

        "content_rejected", "content_approved" -> {
            val title = notification.payload["title"]?.toString()?.takeIf { it.isNotBlank() && it != "null" }
            // Both types share the title handling; only the wording depends on which type arrived.
            val isApproved = notification.type == "content_approved"
            when {
                isApproved -> localize(language, "Ваша публикация${if (title != null) " «$title»" else ""} одобрена и видна всем", "Your publication${if (title != null) " “$title”" else ""} was approved and is visible to everyone", "Deine Veröffentlichung${if (title != null) " „$title“" else ""} wurde freigegeben und ist für alle sichtbar")
                else -> localize(language, "Ваша публикация${if (title != null) " «$title»" else ""} отклонена", "Your publication${if (title != null) " “$title”" else ""} was rejected", "Deine Veröffentlichung${if (title != null) " „$title“" else ""} wurde abgelehnt")
            }
        }

        else -> return null
    }

    // Optional details from the payload, appended as extra lines
    val parts = mutableListOf(subject)
    // Unlike title and bannedUntil, reason and note are filtered for blank text only, not for the
    // text "null".
    notification.payload["reason"]?.toString()?.takeIf { it.isNotBlank() }
        ?.let { parts += "${localize(language, "Причина: ", "Reason: ", "Grund: ")}$it" }
    notification.payload["note"]?.toString()?.takeIf { it.isNotBlank() }
        ?.let { parts += "${localize(language, "Комментарий: ", "Note: ", "Hinweis: ")}$it" }
    val until = notification.payload["bannedUntil"]?.toString()?.takeIf { it.isNotBlank() && it != "null" }
    // A duration line is added only for the two ban types; a missing bannedUntil is shown as
    // permanent.
    if (notification.type in setOf("moderation_stream_ban", "moderation_world_ban")) {
        parts += when {
            // For the dated case, replacing T and keeping 16 characters turns
            // "YYYY-MM-DDTHH:MM:SS" into "YYYY-MM-DD HH:MM".
            until == null -> localize(language, "Срок: навсегда", "Duration: permanent", "Dauer: dauerhaft")
            else -> "${localize(language, "Действует до: ", "Until: ", "Bis: ")}${until.replace("T", " ").take(16)}"
        }
    }
    // Truncated like the other numbers, and shown only when the count is above zero.
    val removed = notification.payload["postsRemoved"]?.toString()?.substringBefore('.')?.toLongOrNull()?.takeIf { it > 0L }
    if (removed != null)
        parts += "${localize(language, "Удалено публикаций: ", "Posts removed: ", "Entfernte Beiträge: ")}$removed"
    // The output order is fixed: subject, reason, note, duration, then the removed count.
    return parts.joinToString("\n")
}
