/*
 * Adapts a WindowEnumerator2 into a no-argument function; each invocation returns
 * receiver.listWindows().
 */
package com.belvalor.desktop.app.stream

import com.belvalor.desktop.media.WindowEnumerator2

internal class MediaListReference(private val receiver: WindowEnumerator2) : () -> List<WindowEnumerator2.WindowInfo2> {
    override fun invoke(): List<WindowEnumerator2.WindowInfo2> = receiver.listWindows()
}
