package com.belvalor.desktop.app.stream

import com.belvalor.desktop.media.WindowEnumerator

/**
 * Adapts the enumerator to a plain function so callers can re-list windows on demand.
 */
internal class MediaListReference(private val receiver: WindowEnumerator) : () -> List<WindowEnumerator.WindowInfo> {
    override fun invoke(): List<WindowEnumerator.WindowInfo> = receiver.list()
}
