/*
 * Maps a platform name to the IconPaths glyph drawn for it. Each icon is built once, when the
 * object initializes, from SVG-style path strings; the instagram icon also uses the circle helper
 * for its lens. Any name that isn't in the list gets the shared globe icon.
 */
package com.belvalor.desktop.profile

import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.circle
import com.belvalor.desktop.ui.components.IconPaths

object SocialIcons {

    /**
     * The spread operator passes the array as IconPaths' varargs, with one entry for each path.
     */
    private val instagramIcon = IconPaths(
        *arrayOf(
            "M7 3h10a4 4 0 0 1 4 4v10a4 4 0 0 1-4 4H7a4 4 0 0 1-4-4V7a4 4 0 0 1 4-4z",
            circle(12.0f, 12.0f, 4.0f),
            "M17.5 6.5h.01"
        )
    )

    private val telegramIcon = IconPaths(
        *arrayOf(
            "M21.5 4.5 2.5 11.6l6 2.1 2.3 6.3 3.4-3.9 5 3.9z",
            "M8.5 13.7l13-9.2",
            "M10.8 20l.8-5.6"
        )
    )

    private val twitterIcon = IconPaths(
        *arrayOf(
            "M4 4l16 16",
            "M20 4l-6.9 7.1",
            "M10.9 12.9 4 20"
        )
    )

    private val youtubeIcon = IconPaths(
        *arrayOf(
            "M5.5 5h13A2.5 2.5 0 0 1 21 7.5v9a2.5 2.5 0 0 1-2.5 2.5h-13A2.5 2.5 0 0 1 3 16.5v-9A2.5 2.5 0 0 1 5.5 5z",
            "M10 9l5 3-5 3z"
        )
    )

    private val twitchIcon = IconPaths(
        *arrayOf(
            "M4 3 3 7v13h5v3l3-3h4l6-6V3z",
            "M11 8v4",
            "M16 8v4"
        )
    )

    private val tiktokIcon = IconPaths(
        *arrayOf(
            "M14 3v11.5a3.5 3.5 0 1 1-3.5-3.5",
            "M14 3c.4 2.8 2.4 4.8 5.5 5"
        )
    )

    private val facebookIcon = IconPaths(
        *arrayOf(
            "M15 3h-2a4 4 0 0 0-4 4v14",
            "M6 11h8"
        )
    )

    /**
     * This reuses the AppIcons.globe instance rather than defining its own path.
     */
    private val defaultIcon: IconPaths = AppIcons.globe

    fun iconForPlatform(platform: String): IconPaths {
        // Matching is exact and case-sensitive, so "Instagram" or " youtube" falls through to
        // defaultIcon, and every call returns the same instance.
        return when (platform) {
            "instagram" -> instagramIcon
            "youtube" -> youtubeIcon
            "telegram" -> telegramIcon
            "facebook" -> facebookIcon
            "twitch" -> twitchIcon
            "tiktok" -> tiktokIcon
            "twitter" -> twitterIcon
            else -> defaultIcon
        }
    }
}
