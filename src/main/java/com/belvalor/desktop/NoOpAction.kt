/*
 * Do-nothing action that ListenerDisposer uses to clear the lock's activate handler on disposal.
 */
package com.belvalor.desktop

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
