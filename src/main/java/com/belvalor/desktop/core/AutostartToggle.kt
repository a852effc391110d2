/*
 * Turns launch-at-startup on or off by writing or clearing a quoted command with --background in a
 * preference store; with no executable path, enabling does nothing.
 */
package com.belvalor.desktop.core

class AutostartToggle(
    private val store: PreferenceStore = AutostartRegistry,
    private val exePath: String? = AppPathLocator.getAppPath(),
) {
    fun hasCommand(): Boolean = exePath != null

    fun isEnabled(): Boolean = store.getValue() != null

    fun getCommand(): String? = exePath?.let { "\"$it\" --background" }

    fun setEnabled(enabled: Boolean) {
        if (enabled) getCommand()?.let { store.setValue(it) } else store.clear()
    }

    // Rewrites an existing entry only when it points at a different command.
    fun updateIfChanged() {
        val command = getCommand() ?: return
        // Returns when no entry exists, so a disabled autostart is never turned back on.
        val current = store.getValue() ?: return
        if (current != command) store.setValue(command)
    }

    companion object
}
