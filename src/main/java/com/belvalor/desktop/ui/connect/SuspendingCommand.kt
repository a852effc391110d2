package com.belvalor.desktop.ui.connect

/** An action whose work runs in the caller's coroutine. */
internal interface SuspendingCommand {
    suspend fun runSuspend()
}
