/*
 * Defines the update flow's closed set of states: singleton stages, plus states that carry the
 * manifest with download progress, the downloaded file, or a failure reason.
 */
package com.belvalor.desktop.app.update

import java.io.File

/**
 * States of the in-app update flow.
 */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data object NoChannel : UpdateState
    /**
     * Keeps the manifest with the progress fraction, so the release being fetched stays known
     * during download.
     */
    data class Downloading(val manifest: UpdateManifest, val fraction: Float) : UpdateState
    data class Ready(val manifest: UpdateManifest, val file: File) : UpdateState
    data class Failed(val reason: String) : UpdateState
}
