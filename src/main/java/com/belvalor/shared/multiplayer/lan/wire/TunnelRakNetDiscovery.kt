/*
 * Builds RakNet unconnected pings and reads or rewrites the pongs LAN worlds send back. fields is
 * the shared gate: it accepts only a pong whose magic matches and whose advertisement starts with
 * MCPE or MCEE. Both parseAdvertisement and withServerPort start from its split list.
 */
package com.belvalor.shared.multiplayer.lan.wire

import java.nio.ByteBuffer
import kotlin.random.Random

/**
 * RakNet unconnected ping and pong as Bedrock LAN worlds answer them: the pong carries the
 * semicolon-separated advertisement `MCPE;motd;protocol;version;players;max;guid;level;mode;
 * modeId;portV4;portV6;`.
 */
object TunnelRakNetDiscovery {
    data class Advertisement(
        val name: String,
        val version: String,
        val maxPlayers: Int,
    )

    private const val UNCONNECTED_PING = 0x01
    private const val UNCONNECTED_PONG = 0x1C
    private val MAGIC = byteArrayOf(
        0x00, 0xFF.toByte(), 0xFF.toByte(), 0x00, 0xFE.toByte(), 0xFE.toByte(), 0xFE.toByte(), 0xFE.toByte(),
        0xFD.toByte(), 0xFD.toByte(), 0xFD.toByte(), 0xFD.toByte(), 0x12, 0x34, 0x56, 0x78,
    )

    // id, ping time and server GUID come before the magic, the advertisement's length after it.
    private const val PONG_MAGIC_OFFSET = 17
    /**
     * 17 + 16 magic bytes + a 2-byte text length puts the advertisement at 35.
     */
    private const val PONG_TEXT_OFFSET = 35
    private val clientGuid = Random.nextLong()

    /**
     * 1 + 8 + 16 + 8 = 33 bytes, big-endian as ByteBuffer's default; the time field is
     * milliseconds taken from System.nanoTime.
     */
    fun unconnectedPing(): ByteArray =
        ByteBuffer.allocate(33)
            .put(UNCONNECTED_PING.toByte())
            .putLong(System.nanoTime() / 1_000_000L)
            .put(MAGIC)
            .putLong(clientGuid)
            .array()

    /**
     * Requiring a length of at least 35 also keeps the magic comparison, which reads up to index
     * 32, inside the array.
     */
    fun isUnconnectedPong(bytes: ByteArray, length: Int): Boolean =
        length in PONG_TEXT_OFFSET..bytes.size &&
            bytes[0].toInt() and 0xFF == UNCONNECTED_PONG &&
            MAGIC.indices.all { bytes[PONG_MAGIC_OFFSET + it] == MAGIC[it] }

    fun parseAdvertisement(bytes: ByteArray, length: Int): Advertisement? {
        val fields = fields(bytes, length) ?: return null
        // Six fields guarantee indices 3 and 5; a missing or blank level name at 7 falls back to
        // the motd at 1, and a non-numeric max player count rejects the whole pong.
        if (fields.size < 6) return null
        // The level name is the world's own name; the motd is the fallback.
        val name = fields.getOrNull(7)?.takeIf { it.isNotBlank() } ?: fields[1]
        return Advertisement(name, fields[3], fields[5].toIntOrNull() ?: return null)
    }

    /**
     * Writes [port] into the advertisement's IPv4 and IPv6 port fields; anything that is not a
     * pong, or an advertisement without those fields, comes back unchanged.
     */
    fun withServerPort(bytes: ByteArray, port: Int): ByteArray {
        // Uses the whole array as the packet length.
        val fields = fields(bytes, bytes.size)?.toMutableList() ?: return bytes
        if (fields.size < 11) return bytes
        fields[10] = port.toString()
        if (fields.size > 11) fields[11] = port.toString()
        // The advertisement's trailing ';' splits into an empty last field, so joining restores
        // it.
        val text = fields.joinToString(";").toByteArray(Charsets.UTF_8)
        if (text.size > 0xFFFF) return bytes
        // Keeps the first 33 bytes up to the end of the magic, writes the new text length and
        // text, and drops anything after the old text.
        return ByteBuffer.allocate(PONG_TEXT_OFFSET + text.size)
            .put(bytes, 0, PONG_TEXT_OFFSET - 2)
            .putShort(text.size.toShort())
            .put(text)
            .array()
    }

    private fun fields(bytes: ByteArray, length: Int): List<String>? {
        if (!isUnconnectedPong(bytes, length)) return null
        val textLength = ByteBuffer.wrap(bytes, PONG_TEXT_OFFSET - 2, 2).short.toInt() and 0xFFFF
        if (PONG_TEXT_OFFSET + textLength > length) return null
        val fields = String(bytes, PONG_TEXT_OFFSET, textLength, Charsets.UTF_8).split(';')
        // split always returns at least one element, so first() never throws.
        return fields.takeIf { it.first() == "MCPE" || it.first() == "MCEE" }
    }
}
