package com.belvalor.desktop.net

import com.sun.jna.platform.win32.Crypt32Util

/**
 * [PayloadCodec] backed by Windows DPAPI (crypt32 `CryptProtectData` / `CryptUnprotectData`).
 */
object SessionCiphers : PayloadCodec {
    /**
     * Data is protected under the current Windows user; other users cannot decode it.
     */
    override fun encode(bytes: ByteArray): ByteArray = Crypt32Util.cryptProtectData(bytes)
    override fun decode(bytes: ByteArray): ByteArray = Crypt32Util.cryptUnprotectData(bytes)
}
