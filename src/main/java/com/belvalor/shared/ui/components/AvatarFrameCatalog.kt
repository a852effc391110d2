/*
 * A frame id counts as neon exactly when NeonPalette has a color for it.
 */
package com.belvalor.shared.ui.components

import com.belvalor.desktop.ui.components.NeonPalette

object AvatarFrameCatalog {
    fun isNeon(frameId: String): Boolean = NeonPalette.hasColor(frameId)
}
