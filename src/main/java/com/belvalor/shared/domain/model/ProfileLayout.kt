package com.belvalor.shared.domain.model

import com.google.gson.annotations.SerializedName

/**
 * A profile theme + the ordered list of body blocks.
 *
 * No `blocks` field means the default layout ([DEFAULT_BLOCKS], all visible).
 */
data class ProfileLayout(
    val theme: String = THEME_CURRENT,
    /** Preset background key, empty = none. */
    val background: String = "",
    /** Preset accent key, empty = none. */
    val accent: String = "",
    @SerializedName("blocks") val rawBlocks: List<ProfileLayoutBlock>? = null,
    /** The user's social-link order (platform keys); null when none is stored. */
    @SerializedName("socialOrder") val rawSocialOrder: List<String>? = null,
    /** The user's explicit desktop column assignment; null when none is stored. */
    @SerializedName("desktop") val desktop: DesktopColumns? = null,
) {
    /**
     * The full block list: stored blocks with known keys (first occurrence of each key),
     * followed by every default block that isn't stored, visible by default.
     */
    val blocks: List<ProfileLayoutBlock>
        get() {
            // Keys outside DEFAULT_BLOCKS are dropped, and when a key repeats only its first
            // stored entry counts, so a repeated "schedule" keeps its first visibility flag.
            val stored = rawBlocks.orEmpty().filter { it.key in DEFAULT_BLOCKS }.distinctBy { it.key }
            // Defaults that aren't stored keep DEFAULT_BLOCKS order after the stored ones; with
            // stored [socials], the result is socials, then now_playing, favorite_games, schedule,
            // achievements.
            val missingKeys = DEFAULT_BLOCKS.filter { key -> stored.none { it.key == key } }
            return stored + missingKeys.map { ProfileLayoutBlock(key = it, visible = true) }
        }

    /**
     * Unknown keys count as visible, and the block list is rebuilt on every call.
     */
    fun isVisible(key: String): Boolean = blocks.firstOrNull { it.key == key }?.visible ?: true

    companion object {
        const val THEME_CURRENT = "current"
        const val THEME_CLASSIC = "classic"
        const val THEME_CARD = "card"

        const val BLOCK_NOW_PLAYING = "now_playing"
        const val BLOCK_FAVORITE_GAMES = "favorite_games"
        const val BLOCK_SCHEDULE = "schedule"
        const val BLOCK_SOCIALS = "socials"
        const val BLOCK_ACHIEVEMENTS = "achievements"

        /** Default block order for a profile that's never saved a custom one. */
        val DEFAULT_BLOCKS = listOf(
            BLOCK_NOW_PLAYING,
            BLOCK_FAVORITE_GAMES,
            BLOCK_SCHEDULE,
            BLOCK_SOCIALS,
            BLOCK_ACHIEVEMENTS,
        )

        const val MAX_FAVORITE_GAMES = 8
    }
}
