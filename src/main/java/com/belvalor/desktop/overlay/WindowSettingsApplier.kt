package com.belvalor.desktop.overlay

import androidx.compose.ui.window.FrameWindowScope

import com.belvalor.desktop.app.overlay.AvatarEditorState

import kotlinx.coroutines.CoroutineScope

class WindowSettingsApplier(
    private val frameScope: FrameWindowScope,
    private val avatarEditorState: AvatarEditorState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Click-through follows isClickThrough as read once per invocation; later changes need
        // another run.
        WindowStyler.setClickThrough(frameScope.window, avatarEditorState.isClickThrough())
    }
}
