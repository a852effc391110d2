/*
 * Turns a daily mission's key and target count into a localized title and message pair for desktop
 * notifications. getTexts matches the key against a fixed set of mission keys. For each one it
 * builds both strings through pickText, giving the Russian, English and German forms, and it falls
 * back to a generic pair for any key it does not know. getTitle reuses the same mapping with a
 * placeholder progress object and keeps only the title. The object holds no state, so its
 * functions need no particular call order.
 */
package com.belvalor.desktop.app.notifications

import com.belvalor.shared.data.settings.AppLanguage
import com.belvalor.shared.domain.model.MissionProgress

/**
 * Stateless singleton: every text lives inline in the when branches of getTexts, so adding a
 * mission means adding one branch there with all three language variants, in the same positional
 * order pickText expects.
 */
object MissionTexts {
    /**
     * Returns only the title for a key, for callers that have no MissionProgress at hand; it goes
     * through getTexts so titles are defined in exactly one place.
     */
    fun getTitle(key: String, language: AppLanguage): String {
        // Every title in getTexts is fixed text that reads no field of progress, so the zeros and
        // true passed here cannot change the returned title; only key decides which branch is
        // taken.
        val dummy = MissionProgress(key, 0, 0, true, 0)
        // The message half of the pair is still built, including any interpolation of the
        // placeholder target, and is then dropped by taking first.
        return getTexts(dummy, language).first
    }

    /**
     * Маппинг key → (title, message) на выбранном языке.
     */
    fun getTexts(progress: MissionProgress, language: AppLanguage): Pair<String, String> {
        // Keys are compared as exact, case-sensitive strings, and comment_posts/comment_posts_many
        // and like_posts/like_posts_many each share one pair of texts. Messages that contain
        // ${progress.target} print the number as given, so the wording stays the same whatever the
        // count is. For example, key view_posts with target 5 in English yields ("In the feed",
        // "View 5 posts from other users."). Some messages, such as start_stream's 10 minutes or
        // stream_long's hour, hard-code their amount and ignore target entirely. An unknown key
        // such as xyz with target 3 reaches else and yields ("Task of the day", "Complete the
        // task: 3."); the key itself never appears in that fallback text.
        return when (progress.key) {
            "publish_posts" ->
                pickText(language, "Автор дня", "Creator of the day", "Schöpfer des Tages") to
                    pickText(language,
                        "Опубликуйте ${progress.target} постов сегодня.",
                        "Publish ${progress.target} posts today.",
                        "Veröffentliche heute ${progress.target} Beiträge.")
            "publish_poll" ->
                pickText(language, "Спроси у всех", "Ask the crowd", "Frag die Menge") to
                    pickText(language,
                        "Создайте пост-голосование.",
                        "Create a poll post.",
                        "Erstelle einen Umfrage-Beitrag.")
            "collect_post_likes" ->
                pickText(language, "Признание", "Recognised", "Anerkannt") to
                    pickText(language,
                        "Соберите ${progress.target} лайков на своих постах.",
                        "Collect ${progress.target} likes on your posts.",
                        "Sammle ${progress.target} Likes für deine Beiträge.")
            "view_posts" ->
                pickText(language, "В ленте", "In the feed", "Im Feed") to
                    pickText(language,
                        "Посмотрите ${progress.target} постов других пользователей.",
                        "View ${progress.target} posts from other users.",
                        "Sieh dir ${progress.target} Beiträge anderer Nutzer an.")
            "publish_media_post" ->
                pickText(language, "С картинкой", "With media", "Mit Medien") to
                    pickText(language,
                        "Опубликуйте пост с фото или видео.",
                        "Publish a post with a photo or video.",
                        "Veröffentliche einen Beitrag mit Foto oder Video.")
            "comment_posts", "comment_posts_many" ->
                pickText(language, "В разговоре", "Join the talk", "Misch dich ein") to
                    pickText(language,
                        "Напишите ${progress.target} комментариев сегодня.",
                        "Write ${progress.target} comments today.",
                        "Schreibe heute ${progress.target} Kommentare.")
            "like_posts", "like_posts_many" ->
                pickText(language, "Любитель ленты", "Feed fan", "Feed-Fan") to
                    pickText(language,
                        "Лайкните ${progress.target} постов сегодня.",
                        "Like ${progress.target} posts today.",
                        "Like heute ${progress.target} Beiträge.")
            "send_chat_media" ->
                pickText(language, "Поделись моментом", "Share a moment", "Teile einen Moment") to
                    pickText(language,
                        "Отправьте фото или видео в личном чате.",
                        "Send a photo or video in a private chat.",
                        "Sende ein Foto oder Video in einem privaten Chat.")
            "start_stream" ->
                pickText(language, "В прямом эфире", "Go live", "Geh live") to
                    pickText(language,
                        "Проведите эфиры суммарно не меньше 10 минут за день.",
                        "Stream for at least 10 minutes in total today.",
                        "Streame heute insgesamt mindestens 10 Minuten.")
            "send_gift" ->
                pickText(language, "Щедрость", "Generous", "Großzügig") to
                    pickText(language,
                        "Подарите подарок другу в личном чате или стримеру на эфире.",
                        "Send a gift to a friend in a private chat or to a streamer.",
                        "Schicke einem Freund im privaten Chat oder einem Streamer ein Geschenk.")
            "watch_streams" ->
                pickText(language, "Зритель", "In the audience", "Im Publikum") to
                    pickText(language,
                        "Напишите в чате ${progress.target} разных эфиров.",
                        "Chat in ${progress.target} different streams.",
                        "Schreibe im Chat von ${progress.target} verschiedenen Streams.")
            "multistream" ->
                pickText(language, "Сразу везде", "Everywhere at once", "Überall gleichzeitig") to
                    pickText(language,
                        "Проведите эфир одновременно в Pickle и на YouTube, Twitch или TikTok.",
                        "Stream to Pickle and YouTube, Twitch or TikTok at the same time.",
                        "Streame gleichzeitig zu Pickle und YouTube, Twitch oder TikTok.")
            "open_world" ->
                pickText(language, "Свой сервер", "Your own server", "Dein eigener Server") to
                    pickText(language,
                        "Откройте свой мир или опубликуйте сервер в списке.",
                        "Open your own world or publish a server to the list.",
                        "Öffne deine eigene Welt oder veröffentliche einen Server in der Liste.")
            "reply_comments" ->
                pickText(language, "Продолжим разговор", "Keep talking", "Weiterreden") to
                    pickText(language,
                        "Ответьте на ${progress.target} комментария.",
                        "Reply to ${progress.target} comments.",
                        "Antworte auf ${progress.target} Kommentare.")
            "gain_followers" ->
                pickText(language, "Растём", "Growing", "Wachstum") to
                    pickText(language,
                        "Получите ${progress.target} новых подписчиков.",
                        "Gain ${progress.target} new followers.",
                        "Gewinne ${progress.target} neue Follower.")
            "make_friend" ->
                pickText(language, "Новый друг", "New friend", "Neuer Freund") to
                    pickText(language,
                        "Добавьте кого-нибудь в друзья.",
                        "Make a new friend.",
                        "Finde einen neuen Freund.")
            "like_comments" ->
                pickText(language, "Хорошая мысль", "Good point", "Guter Punkt") to
                    pickText(language,
                        "Поставьте лайк ${progress.target} комментариям.",
                        "Like ${progress.target} comments.",
                        "Like ${progress.target} Kommentare.")
            "follow_user" ->
                pickText(language, "Новая связь", "New connection", "Neue Verbindung") to
                    pickText(language,
                        "Подпишитесь на ${progress.target} пользователя сегодня.",
                        "Follow ${progress.target} user today.",
                        "Folge heute ${progress.target} Nutzer.")
            "stream_long" ->
                pickText(language, "Марафон", "Marathon", "Marathon") to
                    pickText(language,
                        "Проведите эфиры суммарно не меньше часа за день.",
                        "Stream for at least an hour in total today.",
                        "Streame heute insgesamt mindestens eine Stunde.")
            "react_streams" ->
                pickText(language, "Поддержка в эфире", "Live support", "Live-Unterstützung") to
                    pickText(language,
                        "Поставьте реакцию в ${progress.target} разных эфирах.",
                        "React in ${progress.target} different streams.",
                        "Reagiere in ${progress.target} verschiedenen Streams.")
            "vote_polls" ->
                pickText(language, "Твой голос", "Your vote counts", "Deine Stimme zählt") to
                    pickText(language,
                        "Проголосуйте в ${progress.target} опросах.",
                        "Vote in ${progress.target} polls.",
                        "Stimme in ${progress.target} Umfragen ab.")
            else ->
                pickText(language, "Задание дня", "Task of the day", "Aufgabe des Tages") to
                    pickText(language,
                        "Выполните задание: ${progress.target}.",
                        "Complete the task: ${progress.target}.",
                        "Erledige die Aufgabe: ${progress.target}.")
        }
    }

    /**
     * Arguments are positional in the order ru, en, de, matching every call above. Swapping two of
     * them compiles fine but shows the wrong language. Which string is picked, and what happens
     * for any other language, is decided by localize in NotificationTextFormatter2.kt.
     */
    private fun pickText(language: AppLanguage, ru: String, en: String, de: String): String {
        // All three candidate strings, including any interpolated target, are already built by the
        // caller before localize is reached, so this call only selects among finished strings and
        // never formats anything itself.
        return localize(language, ru, en, de)
    }
}
