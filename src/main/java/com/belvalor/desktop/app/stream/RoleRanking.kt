package com.belvalor.desktop.app.stream

/**
 * Ranks sender roles and applies the resulting enabled state to platform rows.
 */
object RoleRanking {
    private val privilegedRoles = setOf(
        "moderator",
        "official",
        "official_youtube",
        "official_twitch",
        "official_tiktok",
    )

    /**
     * Admin outranks everything; the privileged flag lifts any role to rank 2.
     */
    fun rankFor(role: String, isPrivileged: Boolean): Int = when {
        role == "admin" -> Int.MAX_VALUE
        role in privilegedRoles || isPrivileged -> 2
        else -> 1
    }

    /**
     * Enables the row for [allowedChannel]; at rank 1 every other row is disabled as well.
     */
    fun updateRows(rows: List<PlatformRow>, allowedChannel: String, rank: Int): List<PlatformRow> {
        // Rows other than the allowed one keep their enabled state at ranks above 1.
        val enabledRows = rows.map { if (it.key == allowedChannel) it.copy(enabled = true) else it }
        return if (rank == 1) {
            // Only rank 1 forces the other rows off.
            enabledRows.map { if (it.key == allowedChannel) it else it.copy(enabled = false) }
        } else {
            enabledRows
        }
    }
}
