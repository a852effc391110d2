/*
 * Reads, writes and deletes one string value under the current user's Run registry key through
 * JNA's Advapi32Util. Reads turn any registry failure into null, while writes and deletes let
 * exceptions propagate.
 */
package com.belvalor.desktop.core

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/**
 * Per-user `HKCU\Software\Microsoft\Windows\CurrentVersion\Run` value management.
 * Works without admin rights.
 */
object AutostartRegistry : PreferenceStore {
    private const val runKey = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val valueName = "Pickle"

    override fun getValue(): String? = runCatching {
        if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, runKey, valueName)) {
            Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, runKey, valueName)
        } else {
            null
        }
    }.getOrNull()

    override fun setValue(value: String) {
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, runKey, valueName, value)
    }

    override fun clear() {
        // A null read, whether the value is missing or the read failed, skips the delete, so
        // clearing an absent entry does nothing.
        if (getValue() != null) {
            Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, runKey, valueName)
        }
    }
}
