package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.ui.components.AnimatedImage
import com.belvalor.shared.domain.model.StreamGiftItem

/** A gift's picture: the animated art while [animate] is set, the still one otherwise. */
@Composable
fun showGiftArt(item: StreamGiftItem, modifier: Modifier = Modifier, animate: Boolean = true) {
    val url = MediaUrlResolver.resolveMediaUrl(
        if (animate) item.animatedUrl.ifBlank { item.staticUrl } else item.staticUrl.ifBlank { item.animatedUrl },
    )
    if (url != null) AnimatedImage(url, modifier, animate = animate) else Box(modifier)
}
