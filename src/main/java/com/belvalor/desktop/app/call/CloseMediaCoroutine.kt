/*
 * Stops screen capture, then screen sharing; any exception becomes a failed Result.
 */
package com.belvalor.desktop.app.call

private suspend fun VoiceCallController.closeScreenMedia(): Result<Unit?> = runCatching {
    peer?.stopScreenCapture()
    peer?.stopScreenShare()
}
