/*
 * Singleton factory that builds a Coil ImageLoader by delegating to createImageLoader.
 */
package com.belvalor.desktop

import coil3.ImageLoader
import coil3.PlatformContext

private object ImageLoaderFactory : (PlatformContext) -> ImageLoader {
    override fun invoke(platformContext: PlatformContext): ImageLoader = createImageLoader(platformContext)
}
