/*
 * Resolves a Long for one recording by passing its file to VideoEditor.getDurationMillis;
 * exceptions reach the caller uncaught.
 */
package com.belvalor.desktop.ui.stream

import com.belvalor.desktop.app.recording.RecordingItem
import com.belvalor.desktop.media.VideoEditor
import kotlinx.coroutines.CoroutineScope

class SizeLoader(private val item: RecordingItem) {

    suspend fun runSize(scope: CoroutineScope): Long {
        return VideoEditor.getDurationMillis(item.file)
    }
}
