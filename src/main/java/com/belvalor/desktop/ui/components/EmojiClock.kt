/*
 * Holds one observable elapsed-time counter that every reader shares; it moves only while some
 * composition calls Run and the window is focused, since a focus change restarts the effect.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalWindowInfo
import kotlinx.coroutines.delay

object EmojiClock {
    var elapsedMillis by mutableLongStateOf(0L)
        private set

    // Advances elapsedMillis every 50 ms while the window is focused, resuming from the last value.
    @Composable
    fun Run() {
        val isFocused = LocalWindowInfo.current.isWindowFocused
        LaunchedEffect(isFocused) {
            if (!isFocused) return@LaunchedEffect
            // Backdating the origin lets the count continue: with 1200 ms elapsed at refocus,
            // origin is now minus 1200, so ticks resume from 1200.
            val origin = System.currentTimeMillis() - elapsedMillis
            while (true) {
                delay(50)
                elapsedMillis = System.currentTimeMillis() - origin
            }
        }
    }
}
