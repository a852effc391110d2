/*
 * The rewards granted at one level, plus a flag for whether they were opened.
 */
package com.belvalor.shared.data.network

data class LevelReward(
    val level: Int = 0,
    val coins: Int = 0,
    val frameIds: List<String> = emptyList(),
    val effectIds: List<String> = emptyList(),
    val badge: Boolean = false,
    val opened: Boolean = false
) {
    /**
     * Coins add one box whatever the amount, and so does the badge; for example, 2 frames, 1
     * effect and 50 coins give 4 boxes.
     */
    val boxes: Int
        get() = frameIds.size + effectIds.size + (if (coins > 0) 1 else 0) + (if (badge) 1 else 0)
}
