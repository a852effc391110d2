/*
 * Reads IPv4 and IPv6 UDP packets from raw byte arrays, rewrites their addresses and builds new
 * IPv4 UDP packets. The public methods first call udpInfo or ipv4UdpInfo to check the headers and
 * find the UDP offset and usable length; later steps trust those bounds. Rewrites work on a copy
 * cut to that length, then recompute the checksums through addWords and finishChecksum. The only
 * shared state is the identification counter used by buildIpv4UdpPacket.
 */
package com.belvalor.shared.multiplayer.lan.wire

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Parses raw IPv4/IPv6 UDP packets, rewrites their addresses with fresh
 * checksums and builds IPv4 UDP packets.
 */
object IpPacketRewriter {
    /**
     * Header facts found by the parsers. packetLength is the number of usable bytes, never more
     * than the caller's size.
     */
    data class UdpInfo(
        val version: Int,
        val sourcePort: Int,
        val destinationPort: Int,
        val udpOffset: Int,
        val packetLength: Int,
    )

    data class Ipv4UdpDatagram(
        val sourceAddress: String,
        val destinationAddress: String,
        val sourcePort: Int,
        val destinationPort: Int,
        val payload: ByteArray,
    )

    private const val UDP_PROTOCOL = 17
    /**
     * Atomic, so concurrent builders each get a distinct IPv4 identification; the value wraps to
     * 16 bits when written.
     */
    private val nextIdentification = AtomicInteger(1)

    fun udpInfo(packet: ByteArray, size: Int): UdpInfo? {
        // 28 is a minimal IPv4 header (20) plus a UDP header (8); IPv6 needs 48 and is checked
        // again later.
        if (size < 28) return null
        return when ((packet[0].toInt() ushr 4) and 0x0F) {
            4 -> ipv4UdpInfo(packet, size)
            6 -> ipv6UdpInfo(packet, size)
            else -> null
        }
    }

    fun ipv4UdpDatagram(packet: ByteArray, size: Int): Ipv4UdpDatagram? {
        val info = ipv4UdpInfo(packet, size) ?: return null
        // The UDP length field is capped to the bytes actually held, so a field that claims too
        // much cannot read past the packet.
        val udpLength = minOf(readU16(packet, info.udpOffset + 4), info.packetLength - info.udpOffset)
        if (udpLength < 8) return null
        val payloadOffset = info.udpOffset + 8
        val payloadEnd = minOf(info.packetLength, info.udpOffset + udpLength)
        if (payloadEnd < payloadOffset) return null
        return Ipv4UdpDatagram(
            sourceAddress = ipv4String(packet, 12),
            destinationAddress = ipv4String(packet, 16),
            sourcePort = info.sourcePort,
            destinationPort = info.destinationPort,
            payload = packet.copyOfRange(payloadOffset, payloadEnd),
        )
    }

    fun destinationIpv4(packet: ByteArray, size: Int): String? {
        val info = ipv4UdpInfo(packet, size) ?: return null
        // ipv4UdpInfo already limits packetLength to size, so for any UDP packet it accepts this
        // returns the dotted destination.
        return ipv4String(packet, 16).takeIf { info.packetLength <= size }
    }

    fun destinationAddress(packet: ByteArray, size: Int): String? {
        val info = udpInfo(packet, size) ?: return null
        return when (info.version) {
            4 -> ipv4String(packet, 16)
            // Bytes 24 to 40 of the IPv6 header hold the destination address; a failed conversion
            // gives null instead of an exception.
            6 -> runCatching { InetAddress.getByAddress(packet.copyOfRange(24, 40)).hostAddress }.getOrNull()
            else -> null
        }
    }

    fun destinationMatches(packet: ByteArray, size: Int, expectedAddress: String): Boolean {
        val info = udpInfo(packet, size) ?: return false
        // The expected address may be a literal or a host name. Any failure to resolve it counts
        // as a mismatch, and the raw address bytes are compared.
        val expected = runCatching { InetAddress.getByName(expectedAddress).address }.getOrNull() ?: return false
        val actual = when (info.version) {
            4 -> packet.copyOfRange(16, 20)
            6 -> packet.copyOfRange(24, 40)
            else -> return false
        }
        return actual.contentEquals(expected)
    }

    @Throws(UnknownHostException::class)
    fun rewriteGuestToHost(
        packet: ByteArray,
        size: Int,
        guestIpv4: String,
        guestIpv6: String,
        hostIpv4: String,
        hostIpv6: String,
    ): ByteArray? {
        val info = udpInfo(packet, size) ?: return null
        // The copy drops any bytes past the declared packet length, and the caller's array stays
        // unchanged.
        val out = packet.copyOf(info.packetLength)
        return when (info.version) {
            4 -> {
                val expectedSource = (InetAddress.getByName(guestIpv4) as? Inet4Address) ?: return null
                val replacement = (InetAddress.getByName(hostIpv4) as? Inet4Address) ?: return null
                // The guest address becomes the source and the host address the destination. Both
                // checksums are then recomputed.
                rewriteIpv4(out, info, expectedSource.address, replacement.address)
                out
            }
            6 -> {
                val expectedSource = (InetAddress.getByName(guestIpv6) as? Inet6Address) ?: return null
                val replacement = (InetAddress.getByName(hostIpv6) as? Inet6Address) ?: return null
                rewriteIpv6(out, info, expectedSource.address, replacement.address)
                out
            }
            else -> null
        }
    }

    @Throws(UnknownHostException::class)
    fun rewriteHostToGuest(
        packet: ByteArray,
        size: Int,
        hostIpv4: String,
        hostIpv6: String,
    ): ByteArray? {
        val info = udpInfo(packet, size) ?: return null
        val out = packet.copyOf(info.packetLength)
        return when (info.version) {
            4 -> {
                val replacement = (InetAddress.getByName(hostIpv4) as? Inet4Address) ?: return null
                // Only the source is replaced, with the host address; the destination is written
                // back with its own bytes so that the checksums are refreshed.
                rewriteIpv4(out, info, replacement.address, out.copyOfRange(16, 20))
                out
            }
            6 -> {
                val replacement = (InetAddress.getByName(hostIpv6) as? Inet6Address) ?: return null
                rewriteIpv6(out, info, replacement.address, out.copyOfRange(24, 40))
                out
            }
            else -> null
        }
    }

    fun buildIpv4UdpPacket(
        sourceAddress: String,
        destinationAddress: String,
        sourcePort: Int,
        destinationPort: Int,
        payload: ByteArray,
    ): ByteArray? {
        // 65535 minus the 20-byte IP header and the 8-byte UDP header leaves 65507 bytes of
        // payload at most.
        if (payload.size > 0xFFFF - 8 - 20) return null
        val source = (InetAddress.getByName(sourceAddress) as? Inet4Address)?.address ?: return null
        val destination = (InetAddress.getByName(destinationAddress) as? Inet4Address)?.address ?: return null
        val packetLength = 20 + 8 + payload.size
        val packet = ByteArray(packetLength)
        // Version 4 with a header length of 5 words (20 bytes), no options.
        packet[0] = 0x45
        packet[1] = 0
        writeU16(packet, 2, packetLength)
        writeU16(packet, 4, nextIdentification.getAndIncrement() and 0xFFFF)
        // Only the don't-fragment flag is set, with fragment offset zero; TTL 64 follows.
        writeU16(packet, 6, 0x4000)
        packet[8] = 64
        packet[9] = UDP_PROTOCOL.toByte()
        source.copyInto(packet, 12)
        destination.copyInto(packet, 16)

        val udpOffset = 20
        writeU16(packet, udpOffset, sourcePort)
        writeU16(packet, udpOffset + 2, destinationPort)
        writeU16(packet, udpOffset + 4, 8 + payload.size)
        payload.copyInto(packet, udpOffset + 8)
        // The header checksum field is still zero in the fresh array, as the sum requires. The UDP
        // checksum field is also zero when it is summed on the next line.
        writeU16(packet, 10, checksum(packet, 0, 20))
        val udpChecksum = udpChecksumIpv4(packet, udpOffset, 8 + payload.size)
        // In UDP a checksum of 0 means none was sent, so a computed 0 is sent as 0xFFFF, which is
        // the same value in ones' complement.
        writeU16(packet, udpOffset + 6, if (udpChecksum == 0) 0xFFFF else udpChecksum)
        return packet
    }

    private fun ipv4UdpInfo(packet: ByteArray, size: Int): UdpInfo? {
        // The low nibble counts 32-bit words, so 5 gives 20 bytes and 15 gives 60 bytes with
        // options.
        val ipHeaderLength = (packet[0].toInt() and 0x0F) * 4
        if (ipHeaderLength < 20 || size < ipHeaderLength + 8) return null
        if (packet[9].toInt() and 0xFF != UDP_PROTOCOL) return null
        // Masking off the don't-fragment bit leaves the more-fragments flag and the fragment
        // offset. Either being set marks a fragment, which is rejected.
        if (readU16(packet, 6) and 0x3FFF != 0) return null
        val declared = readU16(packet, 2)
        // A zero total length falls back to size. Otherwise the length is capped to size: declared
        // 60 with size 100 gives 60, and declared 200 with size 100 gives 100.
        val packetLength = if (declared <= 0) size else declared.coerceAtMost(size)
        if (packetLength < ipHeaderLength + 8) return null
        val udpLength = readU16(packet, ipHeaderLength + 4)
        if (udpLength < 8 || ipHeaderLength + udpLength > packetLength) return null
        return UdpInfo(
            version = 4,
            sourcePort = readU16(packet, ipHeaderLength),
            destinationPort = readU16(packet, ipHeaderLength + 2),
            udpOffset = ipHeaderLength,
            packetLength = packetLength,
        )
    }

    private fun ipv6UdpInfo(packet: ByteArray, size: Int): UdpInfo? {
        if (size < 48) return null
        // Only a next header of UDP directly after the fixed 40-byte header is accepted, so
        // packets with extension headers are rejected.
        if (packet[6].toInt() and 0xFF != UDP_PROTOCOL) return null
        // The IPv6 payload length excludes the 40-byte header. Payload 20 with size 100 gives 60.
        val packetLength = minOf(size, 40 + readU16(packet, 4))
        if (packetLength < 48) return null
        return UdpInfo(
            version = 6,
            sourcePort = readU16(packet, 40),
            destinationPort = readU16(packet, 42),
            udpOffset = 40,
            packetLength = packetLength,
        )
    }

    private fun rewriteIpv4(packet: ByteArray, info: UdpInfo, sourceAddress: ByteArray, destinationAddress: ByteArray) {
        sourceAddress.copyInto(packet, 12)
        destinationAddress.copyInto(packet, 16)
        // The header checksum must be summed with its own field zeroed; options up to udpOffset
        // are included.
        packet[10] = 0
        packet[11] = 0
        writeU16(packet, 10, checksum(packet, 0, info.udpOffset))
        val udpLength = minOf(readU16(packet, info.udpOffset + 4), info.packetLength - info.udpOffset)
        packet[info.udpOffset + 6] = 0
        packet[info.udpOffset + 7] = 0
        val checksum = udpChecksumIpv4(packet, info.udpOffset, udpLength)
        writeU16(packet, info.udpOffset + 6, if (checksum == 0) 0xFFFF else checksum)
    }

    private fun rewriteIpv6(packet: ByteArray, info: UdpInfo, sourceAddress: ByteArray, destinationAddress: ByteArray) {
        // The IPv6 source is at offset 8 and the destination at 24. IPv6 has no header checksum,
        // so only the UDP checksum is refreshed.
        sourceAddress.copyInto(packet, 8)
        destinationAddress.copyInto(packet, 24)
        val udpLength = minOf(readU16(packet, info.udpOffset + 4), info.packetLength - info.udpOffset)
        packet[info.udpOffset + 6] = 0
        packet[info.udpOffset + 7] = 0
        val checksum = udpChecksumIpv6(packet, info.udpOffset, udpLength)
        writeU16(packet, info.udpOffset + 6, if (checksum == 0) 0xFFFF else checksum)
    }

    private fun udpChecksumIpv4(packet: ByteArray, udpOffset: Int, udpLength: Int): Int {
        var sum = 0L
        // Pseudo-header: the 8 bytes at offset 12 are the source and destination addresses,
        // followed by the protocol and the UDP length.
        sum = addWords(sum, packet, 12, 8)
        sum += UDP_PROTOCOL.toLong()
        sum += udpLength.toLong()
        sum = addWords(sum, packet, udpOffset, udpLength)
        return finishChecksum(sum)
    }

    private fun udpChecksumIpv6(packet: ByteArray, udpOffset: Int, udpLength: Int): Int {
        var sum = 0L
        // IPv6 pseudo-header: 32 address bytes, the UDP length as a 32-bit value split into two
        // 16-bit words, and the next-header value.
        sum = addWords(sum, packet, 8, 32)
        sum += (udpLength ushr 16).toLong()
        sum += (udpLength and 0xFFFF).toLong()
        sum += UDP_PROTOCOL.toLong()
        sum = addWords(sum, packet, udpOffset, udpLength)
        return finishChecksum(sum)
    }

    private fun checksum(packet: ByteArray, offset: Int, length: Int): Int =
        finishChecksum(addWords(0L, packet, offset, length))

    /**
     * Adds big-endian 16-bit words into a Long so that carries are kept. The range is clipped to
     * the array, and an odd last byte is padded with a zero low byte.
     */
    private fun addWords(initial: Long, packet: ByteArray, offset: Int, length: Int): Long {
        var sum = initial
        var index = offset
        val end = minOf(packet.size, offset + length)
        while (index + 1 < end) {
            sum += (((packet[index].toInt() and 0xFF) shl 8) or (packet[index + 1].toInt() and 0xFF)).toLong()
            index += 2
        }
        if (index < end) {
            sum += ((packet[index].toInt() and 0xFF) shl 8).toLong()
        }
        return sum
    }

    private fun finishChecksum(initial: Long): Int {
        var sum = initial
        // Folds the carries back into 16 bits, then returns the ones' complement. For example,
        // 0x12345 folds to 0x2346 and inverts to 0xDCB9.
        while (sum ushr 16 != 0L) {
            sum = (sum and 0xFFFF) + (sum ushr 16)
        }
        return sum.inv().toInt() and 0xFFFF
    }

    private fun ipv4String(packet: ByteArray, offset: Int): String =
        buildString {
            repeat(4) { index ->
                if (index > 0) append('.')
                append(packet[offset + index].toInt() and 0xFF)
            }
        }

    /**
     * Network byte order: the first byte is the high byte.
     */
    private fun readU16(packet: ByteArray, offset: Int): Int =
        ((packet[offset].toInt() and 0xFF) shl 8) or (packet[offset + 1].toInt() and 0xFF)

    private fun writeU16(packet: ByteArray, offset: Int, value: Int) {
        packet[offset] = ((value ushr 8) and 0xFF).toByte()
        packet[offset + 1] = (value and 0xFF).toByte()
    }
}
