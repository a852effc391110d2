/*
 * Adapts a plain callback into a suspend coroutine body that ignores its scope.
 */
package com.belvalor.desktop

import kotlinx.coroutines.CoroutineScope

private class InvokeCallback(
    private val callback: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { callback() }
}
