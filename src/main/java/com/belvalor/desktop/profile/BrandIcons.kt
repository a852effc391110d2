/*
 * Loads brand PNG files from the classpath into Compose ImageBitmaps and also holds two
 * placeholder vector icons. Each bitmap property is lazy, so a file is read and decoded only on
 * its first access. Each goes through a private loader to loadBrandImage, which reads
 * brands/<name>.png.
 */
package com.belvalor.desktop.profile

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.belvalor.desktop.ui.components.IconPaths
import org.jetbrains.skia.Image

object BrandIcons {

    val spotifyBitmap by lazy { loadSpotify() }

    val steamBitmap by lazy { loadSteam() }

    private fun loadSpotify(): ImageBitmap {
        return loadBrandImage("spotify")
    }

    private fun loadSteam(): ImageBitmap {
        return loadBrandImage("steam")
    }

    private fun loadBrandImage(name: String): ImageBitmap {
        // A missing resource throws IllegalStateException, and a lazy property that fails this way
        // tries again on its next access.
        val resource = BrandIcons::class.java.classLoader.getResourceAsStream("brands/$name.png")
            ?: error("Missing brands/$name.png")
        // use closes the stream once its bytes are decoded.
        return resource.use { input ->
            Image.makeFromEncoded(input.readBytes()).toComposeImageBitmap()
        }
    }

    val nullIcon: IconPaths = IconPaths(*arrayOf("M0 0"))

    val emptyIcon: IconPaths = IconPaths(*arrayOf("M0 0"))
}
