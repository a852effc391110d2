/*
 * Maps a fixed set of effect ids to neon colors; any other non-blank id is treated as an avatar
 * frame and turned into an asset URL.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.ui.graphics.Color
import java.net.URLEncoder

internal object NeonPalette {
    private val neonColors = mapOf(
        "pickle_neon" to Color(0xFF42FF91),
        "pickle_neon_violet" to Color(0xFFB44BFF),
        "pickle_neon_red" to Color(0xFFFF4B5C),
        "pickle_neon_blue" to Color(0xFF3BA8FF),
        "pickle_neon_orange" to Color(0xFFFF9F2E),
    )

    fun hasColor(effectId: String): Boolean = effectId in neonColors

    fun colorFor(effectId: String): Color? = neonColors[effectId]

    // Ids that are not neon colors resolve to a remote avatar frame asset.
    fun avatarFrameUrl(effectId: String): String? {
        if (effectId.isBlank() || effectId in neonColors) return null
        // Encoding keeps ids containing spaces or slashes inside one path segment; URLEncoder
        // turns spaces into plus signs.
        val encoded = URLEncoder.encode(effectId, "UTF-8")
        return com.belvalor.desktop.net.ServerAddress.baseUrl("https://frames.example/") + "api/v1/avatar-frames/$encoded/asset"
    }
}
