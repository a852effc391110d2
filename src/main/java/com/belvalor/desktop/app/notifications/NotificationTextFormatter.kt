/*
 * Turns an AppNotification into one line of display text in Russian, English or German.
 * formatNotification dispatches on the notification's type string and reads the fields each type
 * needs from the payload map. It passes the three language variants to localize, or delegates some
 * types to badgeMessage, serverRemovedMessage, describeMission or buildMessage. Missing payload
 * values lead to shorter wording or empty text, and some numeric keys are cut to their whole part
 * before display. The object holds no fields, so calls are independent and can be made in any
 * order.
 */
package com.belvalor.desktop.app.notifications

import com.belvalor.shared.data.settings.AppLanguage
import com.belvalor.shared.domain.model.AppNotification

internal object NotificationTextFormatter {
    /**
     * Builds the text for one notification by matching its type and filling the chosen phrase with
     * payload values converted with toString. Most phrases have no subject, such as "liked your
     * post", so the actor name is not put into them here.
     */
    fun formatNotification(notification: AppNotification, language: AppLanguage): String {
        // Falls back from display name to username to a fixed name. Of all the branches below,
        // only friend_birthday reads this value, as the last step of its name chain.
        val actor = notification.actorDisplayName ?: notification.actorUsername ?: "Pickle"
        // The match is exact and case-sensitive on the type string. A type with no branch goes to
        // buildMessage, and if that yields null a generic "new notification" phrase is returned.
        return when (notification.type) {
            "live_stream_starting" ->
                localize(
                    language = language,
                    russian = "начинает эфир!",
                    english = "is going live now!",
                    german = "startet jetzt den Stream!",
                )
            "live_stream_soon" ->
                localize(
                    language = language,
                    russian = "начнёт эфир через 10 минут",
                    english = "goes live in 10 minutes",
                    german = "geht in 10 Minuten live",
                )
            "community_event_soon" -> {
                // A missing communityName or title becomes an empty string, so the quotes and
                // colon are still printed around nothing.
                val communityName = notification.payload["communityName"]?.toString().orEmpty()
                val title = notification.payload["title"]?.toString().orEmpty()
                localize(
                    language = language,
                    russian = "Через 15 минут в «$communityName»: $title",
                    english = "In 15 minutes in “$communityName”: $title",
                    german = "In 15 Minuten in „$communityName“: $title",
                )
            }
            "live_stream_owner_soon" ->
                localize(
                    language = language,
                    russian = "Через 15 минут начинается ваш эфир",
                    english = "Your stream starts in 15 minutes",
                    german = "Dein Stream beginnt in 15 Minuten",
                )
            "costream_request" ->
                localize(
                    language = language,
                    russian = "предлагает совместный стрим",
                    english = "offers a co-stream",
                    german = "schlägt einen gemeinsamen Stream vor",
                )
            "world_invite" -> {
                // Treats a missing value, a blank value, and a value whose text is exactly "null"
                // all as no world name.
                val worldName = notification.payload["worldName"]?.toString()?.takeIf { it.isNotBlank() && it != "null" }
                // With no usable world name the invite omits the world part entirely.
                if (worldName == null) {
                    localize(
                        language = language,
                        russian = "зовёт тебя поиграть",
                        english = "invites you to play",
                        german = "lädt dich zum Spielen ein",
                    )
                } else {
                    // Example: worldName "Skyland" gives the English text invites you to play in
                    // “Skyland”.
                    localize(
                        language = language,
                        russian = "зовёт тебя поиграть в «$worldName»",
                        english = "invites you to play in “$worldName”",
                        german = "lädt dich zum Spielen in „$worldName“ ein",
                    )
                }
            }
            "post_like" ->
                localize(
                    language = language,
                    russian = "поставил лайк вашей публикации",
                    english = "liked your post",
                    german = "hat deinen Beitrag geliked",
                )
            "comment_like" ->
                localize(
                    language = language,
                    russian = "поставил лайк вашему комментарию",
                    english = "liked your comment",
                    german = "hat deinen Kommentar geliked",
                )
            "comment_reply" ->
                localize(
                    language = language,
                    russian = "ответил на ваш комментарий",
                    english = "replied to your comment",
                    german = "hat auf deinen Kommentar geantwortet",
                )
            "post_comment" ->
                localize(
                    language = language,
                    russian = "оставил комментарий под вашей публикацией",
                    english = "commented on your post",
                    german = "hat deinen Beitrag kommentiert",
                )
            "post_mention" ->
                localize(
                    language = language,
                    russian = "упомянул(а) вас в посте",
                    english = "mentioned you in a post",
                    german = "hat dich in einem Beitrag erwähnt",
                )
            "comment_mention" ->
                localize(
                    language = language,
                    russian = "упомянул(а) вас в комментарии",
                    english = "mentioned you in a comment",
                    german = "hat dich in einem Kommentar erwähnt",
                )
            "hashtag_post" -> {
                // A missing hashtag becomes an empty string, and the blank check below then picks
                // the phrase without a tag.
                val hashtag = notification.payload["hashtag"]?.toString().orEmpty()
                // Both branches use the same phrase; they differ only in whether the tag suffix is
                // appended.
                if (hashtag.isBlank()) {
                    // Blank hashtag: the phrase ends without a tag.
                    localize(
                        language = language,
                        russian = "опубликовал пост с хэштегом",
                        english = "published a post with the hashtag",
                        german = "hat einen Beitrag mit dem Hashtag veröffentlicht",
                    )
                } else {
                    // The suffix is added after localize, so it is identical in every language.
                    // For example, hashtag "art" ends the text with " #art".
                    localize(
                        language = language,
                        russian = "опубликовал пост с хэштегом",
                        english = "published a post with the hashtag",
                        german = "hat einen Beitrag mit dem Hashtag veröffentlicht",
                    ) + " #$hashtag"
                }
            }
            "community_mention" -> {
                // Missing communityName yields empty quotes rather than a different phrase.
                val communityName = notification.payload["communityName"]?.toString().orEmpty()
                localize(
                    language = language,
                    russian = "упомянул(а) вас в «$communityName»",
                    english = "mentioned you in “$communityName”",
                    german = "hat dich in „$communityName“ erwähnt",
                )
            }
            "community_added" -> {
                // Same empty-name handling as community_mention: no alternative wording when the
                // name is absent.
                val communityName = notification.payload["communityName"]?.toString().orEmpty()
                localize(
                    language = language,
                    russian = "добавил(а) вас в сообщество «$communityName»",
                    english = "added you to “$communityName”",
                    german = "hat dich zu „$communityName“ hinzugefügt",
                )
            }
            "community_channel_post" -> {
                // The channel post text is optional. It is appended as ": text" only when not
                // blank, so a missing text ends the line at the community name.
                val communityName = notification.payload["communityName"]?.toString().orEmpty()
                // The if expression is the right operand of the +, so an empty suffix leaves the
                // localized phrase unchanged.
                val text = notification.payload["text"]?.toString().orEmpty()
                localize(
                    language = language,
                    russian = "Новый пост в канале «$communityName»",
                    english = "New post in “$communityName”",
                    german = "Neuer Beitrag in „$communityName“",
                ) + if (text.isNotBlank()) ": ${text}" else ""
            }
            "user_follow" ->
                localize(
                    language = language,
                    russian = "подписался на вас",
                    english = "followed you",
                    german = "folgt dir jetzt",
                )
            "direct_message" -> {
                // Unlike the channel post, the message text is always embedded, so a missing text
                // produces a phrase ending in a colon and space.
                val text = notification.payload["text"]?.toString().orEmpty()
                localize(
                    language = language,
                    russian = "написал(а): $text",
                    english = "wrote: $text",
                    german = "hat geschrieben: $text",
                )
            }
            "friend_request" ->
                localize(
                    language = language,
                    russian = "предложил(а) дружить",
                    english = "sent you a friend request",
                    german = "hat dir eine Freundschaftsanfrage gesendet",
                )
            "friend_request_accepted" ->
                localize(
                    language = language,
                    russian = "принял(а) запрос дружбы",
                    english = "accepted your friend request",
                    german = "hat deine Freundschaftsanfrage angenommen",
                )
            "friend_request_declined" ->
                localize(
                    language = language,
                    russian = "отклонил(а) запрос дружбы",
                    english = "declined your friend request",
                    german = "hat deine Freundschaftsanfrage abgelehnt",
                )
            "world_opened" -> {
                // Blank or missing worldName selects the nameless wording in the when below.
                val worldName = notification.payload["worldName"]?.toString().orEmpty()
                // True only when the worldType text equals "global" exactly. A missing key or any
                // other value counts as an opened world.
                val global = notification.payload["worldType"]?.toString() == "global"
                // The order matters: the two blank-name cases are checked before the global flag
                // alone, so a named world never reaches the nameless texts.
                when {
                    // No name and global: generic server-published text.
                    worldName.isBlank() && global ->
                        localize(
                            language = language,
                            russian = "опубликовал(а) сервер",
                            english = "published a server",
                            german = "hat einen Server veröffentlicht",
                        )
                    // No name and not global: generic world-opened text.
                    worldName.isBlank() ->
                        localize(
                            language = language,
                            russian = "открыл(а) мир",
                            english = "opened a world",
                            german = "hat eine Welt geöffnet",
                        )
                    // Name present and global. For example, worldName "Hub" with worldType
                    // "global" gives published the server “Hub”.
                    global ->
                        localize(
                            language = language,
                            russian = "опубликовал(а) сервер «$worldName»",
                            english = "published the server “$worldName”",
                            german = "hat den Server „$worldName“ veröffentlicht",
                        )
                    else ->
                        localize(
                            language = language,
                            russian = "открыл(а) мир «$worldName»",
                            english = "opened the world “$worldName”",
                            german = "hat die Welt „$worldName“ geöffnet",
                        )
                }
            }
            "friend_world_opened" -> {
                // Any blank value, including a missing key, picks the nameless join-in phrase.
                val worldName = notification.payload["worldName"]?.toString().orEmpty()
                // The join-in ending is present in both branches; only the world name part
                // changes.
                if (worldName.isBlank()) {
                    // Nameless variant.
                    localize(
                        language = language,
                        russian = "открыл(а) мир — присоединяйтесь!",
                        english = "opened a world — join in!",
                        german = "hat eine Welt geöffnet – spiel mit!",
                    )
                } else {
                    // Named variant. For example, "Farm" gives is playing “Farm” — join in!
                    localize(
                        language = language,
                        russian = "играет в «$worldName» — присоединяйтесь!",
                        english = "is playing “$worldName” — join in!",
                        german = "spielt „$worldName“ – spiel mit!",
                    )
                }
            }
            "friend_birthday" -> {
                // The name is chosen in this order: the payload username (unless blank or "null"),
                // then actorUsername, then actor. The display name is reached only through actor,
                // so it is used only when actorUsername is null.
                val friend = notification.payload["username"]?.toString()?.takeIf { it.isNotBlank() && it != "null" }
                    ?: notification.actorUsername
                    ?: actor
                // The chosen name is embedded directly in the sentence, unlike most types whose
                // phrases have no subject.
                localize(
                    language = language,
                    russian = "У вашего друга $friend сегодня день рождения! Поздравьте его",
                    english = "It is $friend's birthday today! Send them your wishes",
                    german = "$friend hat heute Geburtstag! Gratuliere",
                )
            }
            "live_stream" ->
                localize(
                    language = language,
                    russian = "начал(а) прямой эфир",
                    english = "started a live stream",
                    german = "hat einen Live-Stream gestartet",
                )
            "coin_gift" -> {
                // The raw payload value is interpolated through its string form with no whole-part
                // trimming. A missing key shows 0.
                val amount = notification.payload["amount"] ?: 0
                localize(
                    language = language,
                    russian = "подарил(а) $amount Pickle Coin",
                    english = "gifted you $amount Pickle Coin",
                    german = "hat dir $amount Pickle Coin geschenkt",
                )
            }
            "stream_coin_gift" -> {
                // Used only by the fallback text when no gift name is available. A missing key
                // shows 0.
                val amount = notification.payload["amount"] ?: 0
                // Russian reads only giftNameRu. German reads giftNameDe and falls back to
                // giftNameEn. Every other language reads giftNameEn. For example, German with only
                // giftNameEn "Rose" shows Rose.
                val giftTitle = when (language) {
                    AppLanguage.Russian -> notification.payload["giftNameRu"]
                    AppLanguage.German -> notification.payload["giftNameDe"] ?: notification.payload["giftNameEn"]
                    else -> notification.payload["giftNameEn"]
                }?.toString().orEmpty()
                // A named gift takes priority over the coin amount. The amount is shown only when
                // the gift title is blank or missing.
                if (giftTitle.isNotBlank()) {
                    // The English text shows the gift title without quotes, while the Russian and
                    // German texts quote it.
                    localize(
                        language = language,
                        russian = "отправил(а) вам подарок «$giftTitle» на стриме",
                        english = "sent you the gift $giftTitle on your stream",
                        german = "hat dir im Stream das Geschenk „$giftTitle“ geschickt",
                    )
                } else {
                    // Fallback when no gift title resolves for the current language.
                    localize(
                        language = language,
                        russian = "подарил(а) $amount Pickle Coin на стриме",
                        english = "gifted you $amount Pickle Coin on your stream",
                        german = "hat dir im Stream $amount Pickle Coin geschenkt",
                    )
                }
            }
            "badge_granted", "badge_removed" -> badgeMessage(notification, language)
            "world_removed_badge", "world_removed_too_large" -> serverRemovedMessage(notification, language)
            "daily_reward_ready" ->
                localize(
                    language = language,
                    russian = "Подарок за вход ждёт вас сегодня",
                    english = "Your daily login present is waiting",
                    german = "Dein tägliches Login-Geschenk wartet",
                )
            "daily_reward_warning" ->
                localize(
                    language = language,
                    russian = "Вы пропустили 3 дня — зайдите завтра, иначе награды исчезнут",
                    english = "Three missed days — come back tomorrow or the rewards disappear",
                    german = "Drei verpasste Tage — komm morgen wieder, sonst sind die Belohnungen weg",
                )
            "daily_reward_lost" ->
                localize(
                    language = language,
                    russian = "Вы потеряли свой страйк в ежедневных наградах",
                    english = "You lost your daily reward streak",
                    german = "Du hast deine Serie bei den täglichen Belohnungen verloren",
                )
            "leaderboard_reward" -> {
                // Cut to the whole part, so "3.0" becomes "3". A missing key gives an empty
                // string.
                val place = payloadWholePart(notification, "place")
                // Same truncation. For example, "500.0" displays as 500.
                val coins = payloadWholePart(notification, "coins")
                // Same truncation. "12.9" becomes "12"; the fraction is cut, not rounded.
                val xp = payloadWholePart(notification, "xp")
                // Stays null when absent, which falls through to the empty category name below.
                val category = notification.payload["category"]?.toString()
                // Only three category keys have names. A missing or unknown category gives an
                // empty name, so the quotes in the final text enclose nothing.
                val categoryName = when (category) {
                    "streamer" -> localize(language, "Лучший стример", "Best streamer", "Bester Streamer")
                    "active" -> localize(language, "Самый активный", "Most active", "Aktivste Person")
                    "referrals" -> localize(language, "Больше всего рефералов", "Most referrals", "Meiste Einladungen")
                    else -> ""
                }
                // For example, place "1.0", category "active", coins "300", xp "50.0" in English
                // gives Place 1 in “Most active” — you earned 300 … and 50 XP.
                localize(
                    language = language,
                    russian = "$place место в категории «$categoryName» — вам начислено $coins Pickle Coin и $xp XP",
                    english = "Place $place in “$categoryName” — you earned $coins Pickle Coin and $xp XP",
                    german = "Platz $place bei „$categoryName“ — du hast $coins Pickle Coin und $xp XP erhalten",
                )
            }
            "halloween_treat" ->
                localize(
                    language = language,
                    russian = "Кошелёк или жизнь? Зайди сегодня — тебя ждёт подарок: 31 Pickle Coin",
                    english = "Trick or treat? Open Pickle today — a 31 Pickle Coin treat is waiting",
                    german = "Süßes oder Saures? Öffne Pickle heute — ein Geschenk von 31 Pickle Coin wartet",
                )
            "mission_completed" ->
                describeMission(notification, language)
            "hashtag_week_reward" -> {
                // A missing hashtag leaves a bare "#" at the start of the text.
                val hashtag = notification.payload["hashtag"]?.toString().orEmpty()
                // Whole part only, as with leaderboard values. For example, "2.0" shows as 2.
                val place = payloadWholeValue(notification, "place")
                // The coin count for this type comes from the amount key, not coins.
                val coins = payloadWholeValue(notification, "amount")
                localize(
                    language = language,
                    russian = "#$hashtag занял $place место недели — вам начислено $coins Pickle Coin",
                    english = "#$hashtag took place $place this week — you earned $coins Pickle Coin",
                    german = "#$hashtag hat diese Woche Platz $place belegt — du hast $coins Pickle Coin erhalten",
                )
            }
            "login_approval" -> {
                // Null, blank, or the literal text "null" all count as no device name.
                val device = notification.payload["deviceName"]?.toString().let {
                    if (it.isNullOrBlank() || it == "null") null else it
                }
                // With a device name the tail is " (name)", for example " (Laptop)". Otherwise the
                // tail is empty and the sentence runs straight into the dash.
                val tail = device?.let { " ($it)" }.orEmpty()
                localize(
                    language = language,
                    russian = "Кто-то входит в ваш аккаунт$tail — подтвердите или отклоните",
                    english = "Someone is signing in to your account$tail — approve or deny",
                    german = "Jemand meldet sich in deinem Konto an$tail — bestätige oder lehne ab",
                )
            }
            "two_factor_recovery" ->
                localize(
                    language = language,
                    russian = "Запрошено отключение двухэтапного входа. Если это не вы — отмените в настройках аккаунта",
                    english = "Turning two-step sign-in off was requested. If it was not you, cancel it in the account settings",
                    german = "Das Abschalten der zweistufigen Anmeldung wurde angefordert. Warst du das nicht, brich es in den Kontoeinstellungen ab",
                )
            "new_device" -> {
                // Here only null or blank input counts as absent.
                val device = notification.payload["deviceName"]?.toString().let {
                    if (it.isNullOrBlank()) null else it
                }
                // The tail is formatted as ": name", for example ": Phone". With no name the
                // sentence simply ends after "new device".
                val tail = device?.let { ": $it" }.orEmpty()
                localize(
                    language = language,
                    russian = "Вход в аккаунт с нового устройства$tail",
                    english = "Your account was signed in on a new device$tail",
                    german = "Dein Konto wurde auf einem neuen Gerät angemeldet$tail",
                )
            }
            "referral_joined" ->
                localize(
                    language = language,
                    russian = "зарегистрировался(ась) по вашей ссылке",
                    english = "signed up through your link",
                    german = "hat sich über deinen Link registriert",
                )
            "referral_reward" -> {
                // Interpolated as is, so a decimal value such as "5.0" is shown with its fraction.
                // A missing key shows 0.
                val coins = notification.payload["coins"] ?: 0
                localize(
                    language = language,
                    russian = "получил(а) галочку — вам начислено $coins Pickle Coin",
                    english = "got verified — you earned $coins Pickle Coin",
                    german = "wurde verifiziert — du hast $coins Pickle Coin erhalten",
                )
            }
            "referral_level" -> {
                // Inline whole-part cut. "4.0" becomes "4", and a missing level gives an empty
                // string.
                val level = (notification.payload["level"]?.toString() ?: "").substringBefore('.')
                // Same cut applied to the XP value.
                val xp = (notification.payload["xp"]?.toString() ?: "").substringBefore('.')
                localize(
                    language = language,
                    russian = "достиг(ла) $level уровня — вам начислено $xp XP",
                    english = "reached level $level — you earned $xp XP",
                    german = "hat Level $level erreicht — du hast $xp XP erhalten",
                )
            }
            "live_stream_expired" ->
                localize(
                    language = language,
                    russian = "Эфир не состоялся: его не начали за 30 минут",
                    english = "The stream did not take place: it was not started within 30 minutes",
                    german = "Der Stream fand nicht statt: er wurde nicht innerhalb von 30 Minuten gestartet",
                )
            "live_stream_cancelled" ->
                localize(
                    language = language,
                    russian = "отменил(а) эфир",
                    english = "cancelled the stream",
                    german = "hat den Stream abgesagt",
                )
            "world_removed_offline" -> {
                // An empty name selects the sentence without a world name.
                val worldName = notification.payload["worldName"]?.toString().orEmpty()
                // Both variants state the same removal reason; only the named variant includes the
                // world.
                if (worldName.isBlank()) {
                    // Nameless variant.
                    localize(
                        language = language,
                        russian = "Ваш мир был удалён из списка миров из-за долгого нахождения офлайн.",
                        english = "Your world was removed from the world list after being offline for too long.",
                        german = "Deine Welt wurde nach zu langer Offline-Zeit aus der Weltenliste entfernt.",
                    )
                } else {
                    // Named variant, with the world name in quotes.
                    localize(
                        language = language,
                        russian = "Ваш мир «$worldName» был удалён из списка миров из-за долгого нахождения офлайн.",
                        english = "Your world “$worldName” was removed from the world list after being offline for too long.",
                        german = "Deine Welt „$worldName“ wurde nach zu langer Offline-Zeit aus der Weltenliste entfernt.",
                    )
                }
            }
            else -> buildMessage(notification, language)
                ?: localize(
                    language = language,
                    russian = "Новое уведомление",
                    english = "New notification",
                    german = "Neue Benachrichtigung",
                )
        }
    }

    /**
     * Ignores any notification and returns birthdayGreeting's result for the given language.
     */
    fun defaultTitle(language: AppLanguage): String =
        birthdayGreeting(language)

    /**
     * Builds grant or removal text around a badge name looked up from the payload's badge key. The
     * caller passes badge_granted or badge_removed notifications here.
     */
    private fun badgeMessage(notification: AppNotification, language: AppLanguage): String {
        // Stays null when the key is absent, which selects the generic badge name.
        val badge = notification.payload["badge"]?.toString()
        // Three platform-specific keys have their own names. Every other value falls back to the
        // generic verified checkmark.
        val badgeName = when (badge) {
            "official_youtube" -> localize(language, "галочка YouTube", "the YouTube checkmark", "das YouTube-Häkchen")
            "official_tiktok" -> localize(language, "галочка TikTok", "the TikTok checkmark", "das TikTok-Häkchen")
            "official_twitch" -> localize(language, "галочка Twitch", "the Twitch checkmark", "das Twitch-Häkchen")
            // A missing badge gives the same generic text as an unknown badge.
            null -> localize(language, "галочка верификации", "the verified checkmark", "das Verifizierungs-Häkchen")
            else -> localize(language, "галочка верификации", "the verified checkmark", "das Verifizierungs-Häkchen")
        }
        // Any type other than badge_granted produces the removal sentence, so badge_removed lands
        // in the else branch.
        return if (notification.type == "badge_granted") {
            localize(language, "Вам выдана $badgeName", "You have been given $badgeName", "Du hast $badgeName erhalten")
        } else {
            // Uses the same badgeName lookup as the grant text above.
            localize(language, "С вашего аккаунта снята $badgeName", "Your account no longer has $badgeName", "Dir wurde $badgeName entzogen")
        }
    }

    /**
     * Shared text for two removal reasons. Both start with a subject that includes the server name
     * only when one is present.
     */
    private fun serverRemovedMessage(notification: AppNotification, language: AppLanguage): String {
        // Blank or missing worldName gives the plain subject with no quoted name.
        val worldName = notification.payload["worldName"]?.toString().orEmpty()
        // The subject is built once and embedded at the start of either removal sentence.
        val subject = if (worldName.isBlank()) {
            localize(language, "Ваш сервер", "Your server", "Dein Server")
        } else {
            // For example, worldName "Arena" gives Your server “Arena” in English.
            localize(language, "Ваш сервер «$worldName»", "Your server “$worldName”", "Dein Server „$worldName“")
        }
        // world_removed_badge selects the 100-slot verification rule. Any other type, including
        // world_removed_too_large, selects the 1000-slot limit text.
        return if (notification.type == "world_removed_badge") {
            localize(
                language,
                "$subject удалён из списка: сервера с лимитом больше 100 игроков доступны только верифицированным пользователям.",
                "$subject was removed from the list: servers with more than 100 player slots are only available to verified users.",
                "$subject wurde aus der Liste entfernt: Server mit mehr als 100 Spielerplätzen sind nur für verifizierte Nutzer verfügbar.",
            )
        } else {
            // Else branch, reached for world_removed_too_large: the sentence states the 1000-slot
            // limit.
            localize(
                language,
                "$subject удалён из списка: сервера с лимитом больше 1000 игроков не принимаются.",
                "$subject was removed from the list: servers with more than 1000 player slots are not accepted.",
                "$subject wurde aus der Liste entfernt: Server mit mehr als 1000 Spielerplätzen werden nicht angenommen.",
            )
        }
    }

    // Payload numbers may arrive as decimals ("3.0"); only the whole part is shown.
    private fun payloadWholePart(notification: AppNotification, key: String): String =
        (notification.payload[key]?.toString() ?: "").substringBefore('.')

    /**
     * Same whole-part cut as payloadWholePart, so "7.5" becomes "7" and a missing key gives an
     * empty string. The hashtag weekly reward reads through this helper.
     */
    private fun payloadWholeValue(notification: AppNotification, key: String): String =
        (notification.payload[key]?.toString() ?: "").substringBefore('.')
}
