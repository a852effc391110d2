/*
 * Builds and reads encrypted LAN discovery packets. build lays out the plain header and data,
 * signs it with checksum and appends the AES ciphertext. parse reverses that and returns a Packet
 * only when decryption and the HMAC both succeed. The key and this process's random sender id are
 * object state shared by every call, and levelName reads the world name out of a parsed response.
 */
package com.belvalor.shared.multiplayer.lan.wire

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random

/**
 * NetherNet LAN discovery on port 7551: a 32-byte HMAC-SHA256 of the plain packet, then the packet
 * encrypted with AES-256-ECB. Both use the SHA-256 of 0xDEADBEEF as a little-endian 64-bit integer
 * as their key. The plain packet is the little-endian header `length u16, type u16, sender u64,
 * 8 zero bytes` and the type's data: 0 request (none), 1 response (u32 length and the hex of the
 * server data), 2 message (recipient u64, u32 length and the text).
 */
object TunnelNetherNetDiscovery {
    class Packet(
        val type: Int,
        val senderId: Long,
        val data: ByteArray,
    )

    /**
     * 2 + 2 + 8 + 8 bytes: length, type, sender and the zero block.
     */
    private const val HEADER_SIZE = 20
    /**
     * Size of an HMAC-SHA256 output, which comes before the ciphertext.
     */
    private const val CHECKSUM_SIZE = 32
    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest(
            ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0xDEADBEEFL).array(),
        ),
        "AES",
    )
    /**
     * Picked once per process, so every request this object builds shares one sender id.
     */
    private val senderId = Random.nextLong()

    fun discoveryRequest(): ByteArray = build(0, ByteArray(0), senderId, HEADER_SIZE)

    /** [length] is the header's length field, the plain packet's size as the sender counts it. */
    fun build(type: Int, data: ByteArray, senderId: Long, length: Int): ByteArray {
        val plain = ByteBuffer.allocate(HEADER_SIZE + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(length.toShort())
            .putShort(type.toShort())
            .putLong(senderId)
            .putLong(0)
            .put(data)
            .array()
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, key) }
        // The checksum covers the plain bytes, not the ciphertext; an empty request gives 32 + 32
        // = 64 bytes, since PKCS5 pads the 20-byte header to two 16-byte blocks.
        return checksum(plain) + cipher.doFinal(plain)
    }

    /** Null for anything that does not decrypt, fails its checksum or is shorter than a header. */
    fun parse(bytes: ByteArray, length: Int): Packet? {
        // The ciphertext must be at least one 16-byte AES block and whole blocks; length bounds
        // what is read, as bytes may be a larger receive buffer.
        if (length > bytes.size || length < CHECKSUM_SIZE + 16 || (length - CHECKSUM_SIZE) % 16 != 0) return null
        // A wrong key or bad padding makes doFinal throw, and runCatching turns that into null.
        val plain = runCatching {
            Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, key) }
                .doFinal(bytes, CHECKSUM_SIZE, length - CHECKSUM_SIZE)
        }.getOrNull() ?: return null
        // Compares the HMAC of the decrypted bytes with the first 32 received bytes in constant
        // time.
        if (!MessageDigest.isEqual(checksum(plain), bytes.copyOf(CHECKSUM_SIZE))) return null
        if (plain.size < HEADER_SIZE) return null
        val buffer = ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN)
        // The declared length only has to be at least HEADER_SIZE.
        if (buffer.short.toInt() and 0xFFFF < HEADER_SIZE) return null
        val type = buffer.short.toInt() and 0xFFFF
        // The sender is read next; the 8 zero bytes are skipped by starting data at HEADER_SIZE.
        return Packet(type, buffer.long, plain.copyOfRange(HEADER_SIZE, plain.size))
    }

    fun isDiscoveryResponse(bytes: ByteArray, length: Int): Boolean = parse(bytes, length)?.type == 1

    /**
     * The level name from a response's server data: a version byte, then the server name and the
     * level name, each a byte length and UTF-8 text.
     */
    fun levelName(packet: Packet): String? {
        if (packet.type != 1 || packet.data.size < 4) return null
        val hexLength = ByteBuffer.wrap(packet.data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int
        // hexLength must fit in what follows the 4-byte prefix and be even, as two hex characters
        // make one byte.
        if (hexLength !in 0..(packet.data.size - 4) || hexLength % 2 != 0) return null
        val hex = String(packet.data, 4, hexLength, Charsets.US_ASCII)
        // A non-hex pair makes toInt throw, which becomes null here.
        val server = runCatching { hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray() }.getOrNull() ?: return null
        if (server.size < 2) return null
        // Skips the version byte, the server-name length byte and the name itself; a 3-byte server
        // name puts the level length at index 5.
        val levelAt = 2 + (server[1].toInt() and 0xFF)
        if (levelAt >= server.size) return null
        val levelLength = server[levelAt].toInt() and 0xFF
        if (levelAt + 1 + levelLength > server.size) return null
        return String(server, levelAt + 1, levelLength, Charsets.UTF_8).takeIf { it.isNotBlank() }
    }

    /**
     * Keys the HMAC with the same bytes as the AES key and builds a fresh Mac on each call.
     */
    private fun checksum(plain: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.encoded, "HmacSHA256")) }.doFinal(plain)
}
