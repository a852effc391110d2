/*
 * Looks up one recording's playback length in milliseconds through VideoEditor; errors from that
 * lookup propagate to the caller.
 */
package com.belvalor.desktop.ui.stream

import com.belvalor.desktop.app.recording.RecordingItem
import com.belvalor.desktop.media.VideoEditor
import kotlinx.coroutines.CoroutineScope

class DurationLoader(private val item: RecordingItem) {

    suspend fun runDuration(scope: CoroutineScope): Long {
        return VideoEditor.getDurationMillis(item.file)
    }
}
