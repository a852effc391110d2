package com.belvalor.desktop.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.chat.Attachment
import com.belvalor.desktop.media.FrameSource
import com.belvalor.desktop.media.CaptureSession
import java.awt.Desktop
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screenshot capture into PNG files in [saveFolder]; the last captured picture
 * waits in [screenshot] until the user shares, sends or discards it.
 *
 * @property repository the app controller the screenshot is handed to.
 * @property scope the scope the capture runs in.
 * @see CaptureSession
 * @see ScreenshotFiles
 */
class ScreenshotController(
    private val repository: AppController,
    private val scope: CoroutineScope,
) {
    private val viewModel: AppViewModel get() = repository.container

    private var frameSource: () -> FrameSource = ::createFrameGrabber

    /** The last captured screenshot awaiting an action. */
    var screenshot: File? by mutableStateOf(null)

    /** Capture in progress. */
    var isCapturing: Boolean by mutableStateOf(false)
        private set

    /**
     * The folder screenshots are saved to: the one from the session settings,
     * else `~/Pictures/Pickle`.
     */
    val saveFolder: File
        get() = viewModel.settingsStore.settings.screenshotFolder
            ?.let(::File)
            ?: ScreenshotFiles.picturesFolder


    /**
     * Captures the screen on the IO dispatcher and reports the result to [callback].
     * Does nothing while a capture is already running.
     *
     * @param callback (file, error) — error == null when the file was written.
     */
    fun captureScreenshot(callback: (file: File?, error: String?) -> Unit) {
        // The flag is set on the caller's thread before launching, so a second call made before
        // the coroutine starts is also dropped.
        if (isCapturing) return
        isCapturing = true
        scope.launch {
            // Any exception from the capture, including the "no picture" errors, becomes a failure
            // result reported to the callback.
            val result = withContext(Dispatchers.IO) { runCatching { takeScreenshot() } }
            // Cleared on both outcomes and before the callback runs, so the callback may start
            // another capture.
            isCapturing = false
            result.onSuccess {
                screenshot = it
                callback(it, null)
            }
            // A null message falls back to toString(), so on failure the error is never null.
            result.onFailure { callback(null, it.message ?: it.toString()) }
        }
    }

    /**
     * Hands the captured file to the controller as an attachment and clears [screenshot].
     *
     * @param file the captured PNG.
     */
    fun shareScreenshot(file: File) {
        repository.addAttachments(listOf(file))
        repository.openComposer()
        screenshot = null
    }

    /**
     * Opens the chat [chatId], attaches the captured file to the active chat and
     * clears [screenshot].
     */
    fun sendScreenshot(file: File, chatId: String) {
        // The chat is opened first so that activeChat is the one the file goes to; without an
        // active chat nothing is attached, but the screenshot is still cleared.
        repository.openChatWith(chatId)
        repository.chat.activeChat?.let { chat ->
            chat.attachment = Attachment.Media(file)
        }
        screenshot = null
    }

    /**
     * Grabs up to three frames, keeps the last non-empty one and writes it as PNG
     * into [saveFolder]. The grabber is always closed afterwards.
     */
    private fun takeScreenshot(): File {
        val grabber = frameSource()
        try {
            grabber.start()
            var frame = grabber.grabFrame()
            // Three grabs in all; a null grab keeps the previous frame, so frames 1, null, null
            // still yields frame 1.
            repeat(2) { frame = grabber.grabFrame() ?: frame }
            val image = frame ?: error("The screen gave no picture")
            // The mkdirs() result is ignored; an unusable folder makes writeBytes throw instead.
            val folder = saveFolder.apply { mkdirs() }
            return ScreenshotFiles.uniqueFileName(folder).apply {
                writeBytes(ScreenshotFiles.encodePng(image))
            }
        } finally {
            // A failing close is swallowed so it cannot replace the returned file or the original
            // exception.
            runCatching { grabber.close() }
        }
    }

    /**
     * Opens the save folder, creating it first if needed.
     */
    fun openSaveFolder() {
        // Failures are ignored, so the caller gets no feedback if the folder cannot be opened.
        runCatching {
            Desktop.getDesktop().open(saveFolder.apply { mkdirs() })
        }
    }

    /** Screen grabber at 5 frames per second. */
    private fun createFrameGrabber(): FrameSource = CaptureSession(5, null)
}
