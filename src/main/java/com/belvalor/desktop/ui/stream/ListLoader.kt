/*
 * Fetches the recordings from a supplied RecordingManager, returning exactly what listRecordings
 * gives with no filtering or sorting.
 */
package com.belvalor.desktop.ui.stream

import com.belvalor.desktop.app.recording.RecordingItem
import com.belvalor.desktop.app.recording.RecordingManager
import kotlinx.coroutines.CoroutineScope

class ListLoader(private val manager: RecordingManager) {

    suspend fun runList(scope: CoroutineScope): List<RecordingItem> {
        return manager.listRecordings()
    }
}
