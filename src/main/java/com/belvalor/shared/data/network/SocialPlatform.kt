package com.belvalor.shared.data.network

/**
 * Платформы соцсетей и порядок их отображения по умолчанию.
 * Иконки: <baseUrl>/assets/social/<ключ>.svg.
 */
object SocialPlatform {
    /**
     * Key strings double as icon file names in iconUrl.
     */
    const val TIKTOK = "tiktok"
    const val TELEGRAM = "telegram"
    const val INSTAGRAM = "instagram"
    const val FACEBOOK = "facebook"
    const val TWITTER = "twitter"
    const val YOUTUBE = "youtube"
    const val TWITCH = "twitch"
    const val SITE = "site"

    // Порядок отображения по умолчанию
    val all: List<String> = listOf(
        TIKTOK, TELEGRAM, INSTAGRAM, FACEBOOK, TWITTER, YOUTUBE, TWITCH, SITE,
    )

    /**
     * Итоговый порядок: заданные пользователем платформы
     * в его порядке, затем отсутствующие — в дефолтном порядке.
     * null/[] = дефолт. Неизвестный ключ отсеивается.
     */
    fun ordered(order: List<String>?): List<String> {
        // Keys are lowercased before matching, so case differences never drop a platform.
        val valid = (order ?: emptyList())
            .map { it.lowercase() }
            .filter { it in all }
            .distinct()
        // Example: order ["YouTube","foo","youtube"] gives youtube first, then the other seven in
        // default order; result always holds all eight keys once.
        return valid + (all - valid.toSet())
    }

    /** URL SVG-иконки платформы. */
    fun iconUrl(baseUrl: String, platform: String): String =
        "${baseUrl.trimEnd('/')}/assets/social/$platform.svg"
}
