package com.belvalor.desktop.core

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinUser
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * Registers global hotkeys (RegisterHotKey API) on a dedicated thread — hotkeys are
 * delivered there as "thread messages" — and reports each press by its combo id.
 */
class HotkeyListener(
    private val combos: Map<Int, HotkeyCombo>,
    private val onPressed: (id: Int) -> Unit
) : AutoCloseable {
    @Volatile
    private var hotkeyThreadId = 0
    private val readyLatch = CountDownLatch(1)

    /**
     * Ids whose [combos] entry could not be registered; set before the constructor returns.
     */
    @Volatile
    var failedIds: Set<Int> = emptySet()
        private set

    val registered: Set<Int> get() = combos.keys - failedIds

    /**
     * The thread starts during construction, so the latch below is awaited only after the thread
     * is running.
     */
    private val thread: Thread = thread(isDaemon = true, name = "pickle-hotkeys") {
        // Where User32 can't load (off Windows) no combo registers, and the latch still opens.
        runCatching(::messageLoop).onFailure { failedIds = combos.keys }
        readyLatch.countDown()
    }

    init {
        // The constructor blocks until every registration has been attempted, so failedIds and
        // hotkeyThreadId are set when it returns.
        readyLatch.await()
    }

    private fun messageLoop() {
        val user32 = User32.INSTANCE

        // This is recorded before the latch opens, so close() can post to this thread.
        hotkeyThreadId = Kernel32.INSTANCE.GetCurrentThreadId()

        val registeredIds = mutableListOf<Int>()
        val failedIds = mutableSetOf<Int>()

        for ((id, combo) in combos) {
            // NOREPEAT: hold the key, get one event.
            if (user32.RegisterHotKey(null, id, combo.modifiers or MOD_NOREPEAT, combo.key)) {
                registeredIds += id
            } else {
                failedIds += id
            }
        }

        // Published before the countdown, which the constructor waits on.
        this.failedIds = failedIds

        readyLatch.countDown()

        val message = WinUser.MSG()

        // A return of -1 (error) also ends the loop, the same as WM_QUIT's 0.
        while (user32.GetMessage(message, null, 0, 0) > 0) {    // 0 == WM_QUIT
            if (message.message == WM_HOTKEY) {
                // The wParam of WM_HOTKEY is the id given to RegisterHotKey, that is, the combos
                // key. The callback runs on the listener thread.
                onPressed(message.wParam.toInt())
            }
        }

        // Only ids that actually registered are unregistered. This runs on the thread that
        // registered them.
        for (id in registeredIds) {
            user32.UnregisterHotKey(null, id)
        }
    }

    private companion object {
        const val MOD_NOREPEAT = 0x4000
        const val WM_HOTKEY = 0x0312
        const val WM_QUIT = 0x0012
    }

    /**
     * Stops the loop and unregisters the hotkeys. The hotkeys were registered on the listener
     * thread, so this posts WM_QUIT to that thread, which unregisters them as it exits, and
     * waits up to a second for it.
     */
    override fun close() {
        // Sent as a thread message because the hotkeys were registered with no window.
        runCatching { User32.INSTANCE.PostThreadMessage(hotkeyThreadId, WM_QUIT, null, null) }
        thread.join(1000)
    }
}
