package com.belvalor.shared.domain.model

/**
 * Domain entity representing a user's full profile.
 * Immutable, no platform dependencies.
 */
data class UserProfile(
    val userId: String,
    val displayName: String,
    val email: String,
    val username: String,
    val bio: String = "",
    val avatarId: String,
    val coverId: String,
    val avatarUri: String? = null,
    val coverUri: String? = null,
    val avatarFrameId: String = "pickle_neon",
    val equippedTitle: String = "",
    val profileLayout: ProfileLayout? = null,
    val favoriteGames: List<String>? = null,
    val posts: Int,
    val followers: Int,
    val following: Int,
    val likes: Int,
    val birthDate: String? = null,
    val countryCode: String = "",
    val languageCode: String = "ru",
    /** Whether the current user follows this profile. */
    val isFollowing: Boolean? = null,
    /** Short personal note. */
    val profileNote: String = "",
    val role: String = "user",
    val isOnline: Boolean = false,
    val isBanned: Boolean = false,
    val isFrozen: Boolean = false,
    /** Freeze status — null = no freeze. */
    val freeze: FreezeStatus? = null,
    /** Whether the current user may send a direct message to this profile. */
    val canMessage: Boolean = true,
    /** Who may send direct messages to this user. */
    val messagePolicy: String = "",
    /** Social network links keyed by network name. */
    val socialLinks: Map<String, String> = emptyMap(),
    /** Currently detected game (empty = not in game). */
    val activeGame: String = "",
    /** Duration of current game session in seconds. */
    val activeGameSeconds: Long = 0L,
    /** User level. */
    val level: Int = 1,
    /** Level color tier. */
    val levelTier: String = "grey",
    /** Level badge flag. */
    val levelBadge: Boolean = false,
    /** Achievement badge id. null = no badge. */
    val badge: String? = null,
    /** XP into current level. */
    val levelXp: Int = 0,
    /** XP required for next level. */
    val levelXpForNext: Int = 20,
)
