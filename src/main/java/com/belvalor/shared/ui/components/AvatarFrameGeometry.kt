package com.belvalor.shared.ui.components

/**
 * How store-bought avatar frames are fitted to their avatar.
 *
 * Each frame is a transparent-windowed overlay whose window is smaller than
 * the frame bitmap.  The window is measured against the frame's bitmap size
 * (the crop factor), but the frame is *drawn* against the smaller avatar
 * content, so it needs the additional [frameScale] to hit the right relative
 * ring width.
 */
object AvatarFrameGeometry {
    /** Avatar diameter as a fraction of the frame's bitmap width. */
    private val openings: Map<String, Float> = mapOf(
        "femcat" to 0.479095f,
        "cool_shades" to 0.855f,
        "disxcore_headset" to 0.677f,
        "cat_ears" to 0.87f,
        "purple_tie" to 0.88f,
        "huggy" to 0.72f,
        "collector_night_cat" to 0.545f,
        "six_seven" to 0.60f,
        "holy_crown" to 0.83f,
        "event_horizon" to 0.60f,
        "ringed_planet" to 0.69f,
        "determination" to 0.67f,
        "shrimp" to 0.658f,
        "black_smile" to 0.829f,
        "green_gamer" to 0.829f,
        "survivor_mask" to 0.755f,
        "dark_notebook" to 0.683f,
        "creeper_blocks" to 0.662f,
        "cyber_horns" to 0.662f,
        "showtime" to 0.710f,
        "shinobi" to 0.681f,
        "turtle_world" to 0.652f,
    )

    /**
     * Opening assumed for store frames missing from the openings table.
     */
    private const val StoreFrameAvatarFraction = 0.63f
    /**
     * Grown openings stop here; an opening already at or above 0.78 is left as it is.
     */
    private const val TargetAvatarFraction = 0.78f
    /**
     * An opening can grow by at most 20% before the target cap applies.
     */
    private const val MaxFrameGrowth = 1.20f

    fun avatarFraction(frameId: String): Float {
        return when {
            // Neon and collectible frames use fixed openings and skip growth, so frameScale
            // returns 1 for them.
            AvatarFrameCatalog.isNeon(frameId) -> 0.88f
            frameId in CollectibleFrameOpenings -> CollectibleFrameOpenings.getValue(frameId)
            else -> grown(openings[frameId] ?: StoreFrameAvatarFraction)
        }
    }

    /**
     * Extra draw-scale so the frame's ring lands at the avatar's real size.
     * Compensates for the frame being drawn against an already-shrunk avatar.
     */
    fun frameScale(frameId: String): Float {
        if (AvatarFrameCatalog.isNeon(frameId) || frameId in CollectibleFrameOpenings) return 1.0f
        val base = openings[frameId] ?: StoreFrameAvatarFraction
        // Ratio of grown to raw opening: 0.63 grows to min(0.78, 0.756) = 0.756, giving a scale of
        // 1.2; 0.88 stays 0.88, giving a scale of 1.
        return grown(base) / base
    }

    /**
     * Optional downward draw-offset for frames whose visual ring sits above
     * the source bitmap's geometric center.  Most frames are handled correctly
     * by center-center alignment; Holy Crown is the exception.
     */
    fun verticalOffsetFraction(frameId: String): Float {
        // Frames without an entry are drawn centred, with no offset.
        return verticalOffsets[frameId] ?: 0f
    }

    private fun grown(opening: Float): Float {
        val target = TargetAvatarFraction
        val maxFrameAdjusted = opening * MaxFrameGrowth
        // Result always lies between the opening and the larger of opening and target. For
        // example, 0.479 grows to 0.575.
        return maxOf(opening, minOf(target, maxFrameAdjusted))
    }

    private val verticalOffsets: Map<String, Float> = mapOf(
        "holy_crown" to 0.045f,
    )
}
