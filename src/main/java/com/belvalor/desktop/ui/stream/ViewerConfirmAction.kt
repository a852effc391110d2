package com.belvalor.desktop.ui.stream

import com.belvalor.desktop.app.AppController
import com.belvalor.shared.domain.model.StreamViewer

internal class ViewerConfirmAction(
    private val onConfirm: () -> Unit,
    private val controller: AppController,
    private val viewer: StreamViewer
) {
    /**
     * onConfirm runs before the profile opens; if it throws, openProfile is never called.
     */
    fun run() {
        onConfirm()
        controller.openProfile(viewer.userId)
    }
}
