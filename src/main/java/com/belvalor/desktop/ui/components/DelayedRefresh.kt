package com.belvalor.desktop.ui.components

import kotlinx.coroutines.CoroutineScope

internal class DelayedRefresh(private val size: Int) {
    /**
     * Has no logic of its own; the size given at construction is passed straight to
     * EmojiImageCache.loadScaledFrames.
     */
    suspend fun CoroutineScope.runRefresh(): EmojiImageCache.AnimatedEmoji? {
        return EmojiImageCache.loadScaledFrames(size)
    }
}
