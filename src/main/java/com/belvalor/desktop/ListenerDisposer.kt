/*
 * On dispose, replaces the single-instance lock's activate handler with a no-op, and skips a null
 * lock.
 */
package com.belvalor.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.belvalor.desktop.core.SingleInstanceLock

private class ListenerDisposer(private val lock: SingleInstanceLock?) : DisposableEffectResult {
    override fun dispose() { lock?.setOnActivate(NoOpAction) }
}
