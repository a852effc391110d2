/*
 * Wraps a suspending block so that invokeIn can run it later.
 */
package com.belvalor.desktop.ui.connect

import kotlinx.coroutines.CoroutineScope

class SuspendBlockRunner(private val block: suspend () -> Unit) {
    suspend fun invokeIn(scope: CoroutineScope) = block()
}
