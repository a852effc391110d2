package com.belvalor.desktop.net

/**
 * A two-way transform over raw byte payloads.
 */
interface PayloadCodec {
    /**
     * decode is expected to reverse encode for the same codec.
     */
    fun encode(bytes: ByteArray): ByteArray

    fun decode(bytes: ByteArray): ByteArray
}
