/*
 * Exposes three bundled images, each loaded through AppAssets.loadImage on first access and then
 * kept for later reads.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import com.belvalor.desktop.ui.theme.AppAssets

object AppIcons : AppIcons2() {
    /**
     * If the loader throws, the lazy value stays uninitialized, so the next access tries the load
     * again.
     */
    val appIcon: ImageBitmap by lazy { createAppIcon() }
    val pickleLogo: ImageBitmap by lazy { createPickleLogo() }
    val planetImage: ImageBitmap by lazy { createPlanetImage() }

    private fun createAppIcon(): ImageBitmap {
        return AppAssets.loadImage("appicon.png")
    }

    private fun createPickleLogo(): ImageBitmap {
        return AppAssets.loadImage("pickle.png")
    }

    private fun createPlanetImage(): ImageBitmap {
        return AppAssets.loadImage("planet.png")
    }
}
