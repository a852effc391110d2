/*
 * Turns an XpMission into one display sentence. describe delegates to buildDescription, which
 * matches the mission key and hands three templates to pickByLanguage. pickByLanguage returns the
 * template for the language current at call time. Templates insert target, and in post_hashtag
 * also param, directly as numbers. For some keys the Russian-slot template adds a noun from
 * postNoun, broadcastNoun or followerNoun, and each of these picks its word form through
 * pluralForm. Nothing is cached, so every call re-reads the language and the mission fields.
 */
package com.belvalor.desktop.app.notifications

import com.belvalor.shared.data.network.ApiErrorLanguage
import com.belvalor.shared.data.network.XpMission
import com.belvalor.shared.data.settings.AppLanguage

/*
 * Localised copy for missions. The mission's `key` plus numeric metadata (`target`, `param`)
 * are mapped to a sentence with the live numbers substituted, in the current language.
 * Russian text uses plural agreement. Unknown keys fall back to the key itself.
 */

fun describe(mission: XpMission): String = buildDescription(mission)

/**
 * Reads ApiErrorLanguage.current on every call, so a language switch applies to the next
 * description built. Any AppLanguage other than Russian or German gets the English slot. All three
 * arguments are built before the choice, so noun helpers in the ru slot run whatever the language.
 */
private fun pickByLanguage(ru: String, en: String, de: String): String = when (ApiErrorLanguage.current) {
    AppLanguage.Russian -> ru
    AppLanguage.German -> de
    else -> en
}

/**
 * with(mission) lets branches read key, target and param unqualified. Each branch is the whole
 * result, so a new mission needs one branch returning a String.
 */
private fun buildDescription(mission: XpMission): String = with(mission) {
    // Keys are matched as exact, case-sensitive strings; any other spelling drops to the else
    // branch.
    when (key) {
        "stream_game_hours" -> {
            pickByLanguage(
                "\u041e\u0442\u0441\u0442\u0440\u0438\u043c\u0438\u0442\u044c $target \u0447 \u0432 \u043e\u0434\u043d\u043e\u0439 \u0438\u0433\u0440\u0435",
                "Stream $target h in a single game",
                "$target Std. in einem Spiel streamen",
            )
        }

        "share_content" -> {
            pickByLanguage(
                "\u041f\u043e\u0434\u0435\u043b\u0438\u0442\u044c\u0441\u044f \u043f\u043e\u0441\u0442\u043e\u043c/\u0441\u0442\u0440\u0438\u043c\u043e\u043c/\u043f\u0440\u043e\u0444\u0438\u043b\u0435\u043c \u0441 \u043a\u0435\u043c-\u0442\u043e $target \u0440\u0430\u0437",
                "Share a post, stream or profile with someone $target times",
                "Teile $target mal einen Beitrag, Stream oder ein Profil mit jemandem",
            )
        }

        "watch_minutes" -> {
            pickByLanguage(
                "\u0421\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u044d\u0444\u0438\u0440\u044b $target \u043c\u0438\u043d",
                "Watch streams for $target min",
                "$target Min. Streams schauen",
            )
        }

        "profile_complete" -> {
            // This template has no placeholder, so target and param don't change the text; the
            // same holds for the YouTube, Discord, TikTok and Telegram branches.
            pickByLanguage(
                "\u0417\u0430\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u043f\u0440\u043e\u0444\u0438\u043b\u044c: \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0438 \u0441\u0441\u044b\u043b\u043a\u0430",
                "Fill in your profile: bio and a link",
                "Profil ausf\u00fcllen: Bio und ein Link",
            )
        }

        "minecraft_world" -> {
            pickByLanguage(
                "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043c\u0438\u0440 \u043f\u043e \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443 $target \u0440\u0430\u0437",
                "Open a world online $target times",
                "$target mal eine Welt online \u00f6ffnen",
            )
        }

        "watch_streams" -> {
            // The ru slot inserts broadcastNoun(target); e.g. target 3 takes the few form and
            // target 12 the many form.
            pickByLanguage(
                "\u041f\u043e\u0441\u043c\u043e\u0442\u0440\u0435\u0442\u044c $target ${broadcastNoun(target)} \u043f\u043e 5+ \u043c\u0438\u043d",
                "Watch $target streams for 5+ min each",
                "$target Streams je 5+ Min. schauen",
            )
        }

        "stream_chat_active" -> {
            pickByLanguage(
                "\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c $target \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439 \u0432 \u0447\u0443\u0436\u0438\u0445 \u044d\u0444\u0438\u0440\u0430\u0445",
                "Write $target messages in other people's streams",
                "$target Nachrichten in fremden Streams schreiben",
            )
        }

        "vk_post" -> {
            // postNoun is shared with the Instagram, Facebook and post_hashtag branches, so
            // editing its forms changes the Russian text of all four.
            pickByLanguage(
                "\u0412\u044b\u043b\u043e\u0436\u0438\u0442\u044c $target ${postNoun(target)} \u0432 \u0412\u041a \u0441 #nimbus_works",
                "Publish $target VK posts with #nimbus_works",
                "$target VK-Beitr\u00e4ge mit #nimbus_works",
            )
        }

        "followers" -> {
            // The ru slot appends followerNoun(target); e.g. target 1 takes the one form and
            // target 100 the many form.
            pickByLanguage(
                "\u041f\u043e\u043b\u0443\u0447\u0438\u0442\u044c $target ${followerNoun(target)}",
                "Get $target followers",
                "$target Follower erreichen",
            )
        }

        "subscribe_youtube" -> {
            pickByLanguage(
                "\u041f\u043e\u0434\u043f\u0438\u0441\u0430\u0442\u044c\u0441\u044f \u043d\u0430 YouTube-\u043a\u0430\u043d\u0430\u043b",
                "Subscribe on YouTube",
                "Auf YouTube abonnieren",
            )
        }

        "instagram_post" -> {
            pickByLanguage(
                "\u041e\u043f\u0443\u0431\u043b\u0438\u043a\u043e\u0432\u0430\u0442\u044c $target ${postNoun(target)} \u0432 Instagram",
                "Publish $target Instagram posts",
                "$target Instagram-Beitr\u00e4ge",
            )
        }

        "tiktok_like" -> {
            pickByLanguage(
                "\u041f\u043e\u0441\u0442\u0430\u0432\u0438\u0442\u044c $target \u043b\u0430\u0439\u043a\u043e\u0432 \u0432 TikTok Nimbus",
                "Like $target Nimbus videos on TikTok",
                "$target Nimbus-Videos auf TikTok liken",
            )
        }

        "facebook_post" -> {
            pickByLanguage(
                "\u041e\u043f\u0443\u0431\u043b\u0438\u043a\u043e\u0432\u0430\u0442\u044c $target ${postNoun(target)} \u0432 Facebook",
                "Publish $target Facebook posts",
                "$target Facebook-Beitr\u00e4ge",
            )
        }

        "stream_gift" -> {
            pickByLanguage(
                "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043f\u043e\u0434\u0430\u0440\u043e\u043a \u0441\u0442\u0440\u0438\u043c\u0435\u0440\u0443 $target \u0440\u0430\u0437",
                "Send a streamer a gift $target times",
                "$target mal einem Streamer ein Geschenk senden",
            )
        }

        "restream_hours" -> {
            pickByLanguage(
                "\u0421\u0442\u0440\u0438\u043c\u0438\u0442\u044c $target \u0447 \u043d\u0430 \u0434\u0440\u0443\u0433\u0443\u044e \u043f\u043b\u043e\u0449\u0430\u0434\u043a\u0443",
                "Restream for $target h to another platform",
                "$target Std. auf eine andere Plattform streamen",
            )
        }

        "social_like" -> {
            pickByLanguage(
                "\u041b\u0430\u0439\u043a\u043d\u0443\u0442\u044c $target \u0432\u0438\u0434\u0435\u043e Nimbus Works",
                "Like $target Nimbus Works videos",
                "$target Nimbus-Works-Videos liken",
            )
        }

        "post_likes" -> {
            pickByLanguage(
                "\u041d\u0430\u0431\u0440\u0430\u0442\u044c $target \u043b\u0430\u0439\u043a\u043e\u0432 \u043d\u0430 \u0441\u0432\u043e\u0438\u0445 \u043f\u043e\u0441\u0442\u0430\u0445",
                "Collect $target likes on your posts",
                "$target Likes auf deinen Beitr\u00e4gen",
            )
        }

        "post_hashtag" -> {
            // count fills the likes figure in both templates below; a null, zero or negative param
            // falls back to 10, e.g. param 25 gives 25 and param 0 gives 10.
            val count = (param?.takeIf { it > 0 } ?: 10)
            // A target of 2 or more picks templates that state the post count; 1 or less,
            // including 0 and negatives, picks single-post wording that leaves target out.
            if (target > 1) {
                pickByLanguage(
                    "\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c $target ${postNoun(target)} \u0441 \u043b\u044e\u0431\u044b\u043c \u0445\u0435\u0448\u0442\u0435\u0433\u043e\u043c (\u043e\u0442 30 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432), \u043d\u0430 \u043a\u0430\u0436\u0434\u043e\u043c \u043f\u043e $count \u043b\u0430\u0439\u043a\u043e\u0432",
                    "Publish $target posts with any hashtag (30+ characters), $count likes on each",
                    "$target Beitr\u00e4ge mit beliebigem Hashtag (ab 30 Zeichen) mit je $count Likes",
                )
            } else {
                pickByLanguage(
                    "\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u043f\u043e\u0441\u0442 \u0441 \u043b\u044e\u0431\u044b\u043c \u0445\u0435\u0448\u0442\u0435\u0433\u043e\u043c (\u043e\u0442 30 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432) \u0438 \u043d\u0430\u0431\u0440\u0430\u0442\u044c \u043d\u0430 \u043d\u0451\u043c $count \u043b\u0430\u0439\u043a\u043e\u0432",
                    "Publish a post with any hashtag (30+ characters) and get $count likes on it",
                    "Einen Beitrag mit beliebigem Hashtag (ab 30 Zeichen) ver\u00f6ffentlichen und $count Likes darauf sammeln",
                )
            }
        }

        "join_discord" -> {
            pickByLanguage(
                "\u0412\u0441\u0442\u0443\u043f\u0438\u0442\u044c \u0432 Discord-\u0441\u0435\u0440\u0432\u0435\u0440",
                "Join the Discord server",
                "Discord-Server beitreten",
            )
        }

        "subscribe_tiktok" -> {
            pickByLanguage(
                "\u041f\u043e\u0434\u043f\u0438\u0441\u0430\u0442\u044c\u0441\u044f \u043d\u0430 TikTok",
                "Follow on TikTok",
                "Auf TikTok folgen",
            )
        }

        "subscribe_telegram" -> {
            pickByLanguage(
                "\u041f\u043e\u0434\u043f\u0438\u0441\u0430\u0442\u044c\u0441\u044f \u043d\u0430 Telegram-\u043a\u0430\u043d\u0430\u043b",
                "Join the Telegram channel",
                "Telegram-Kanal beitreten",
            )
        }

        else -> {
            // An unmatched key is returned raw, with no translation and no target.
            key
        }
    }
}

/**
 * Chooses among three word forms by the count's final digits; callers pass them in the order one,
 * few, many.
 */
private fun pluralForm(n: Int, one: String, few: String, many: String): String {
    // Kotlin's % keeps the sign of n, so every negative n, and also 0, ends in many.
    val mod100 = n % 100
    // Checked before the last digit so that 11 to 14, and 111 to 114 and so on, take many instead
    // of one or few; e.g. 12 gives many while 22 gives few.
    if (mod100 in 11..14) return many
    // Worked cases: 1, 21 and 101 give one; 2, 23 and 104 give few; 5, 20 and 25 give many.
    return when (n % 10) {
        1 -> one
        2, 3, 4 -> few
        else -> many
    }
}

private fun postNoun(n: Int): String = pluralForm(n, "\u043f\u043e\u0441\u0442", "\u043f\u043e\u0441\u0442\u0430", "\u043f\u043e\u0441\u0442\u043e\u0432")
private fun broadcastNoun(n: Int): String = pluralForm(n, "\u044d\u0444\u0438\u0440", "\u044d\u0444\u0438\u0440\u0430", "\u044d\u0444\u0438\u0440\u043e\u0432")
/**
 * Used only by the followers branch; the few and many arguments are the same string, so only
 * counts ending in 1 but not 11 differ, e.g. 21 versus 22.
 */
private fun followerNoun(n: Int): String = pluralForm(n, "\u043f\u043e\u0434\u043f\u0438\u0441\u0447\u0438\u043a\u0430", "\u043f\u043e\u0434\u043f\u0438\u0441\u0447\u0438\u043a\u043e\u0432", "\u043f\u043e\u0434\u043f\u0438\u0441\u0447\u0438\u043a\u043e\u0432")
