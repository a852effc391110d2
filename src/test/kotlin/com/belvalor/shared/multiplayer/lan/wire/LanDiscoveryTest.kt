/*
 * Checks the discovery codecs on hand-built datagrams. RakNet pongs are tested for detection,
 * advertisement parsing and port rewriting. NetherNet packets are tested for building and parsing
 * round trips and for refusing corrupt input. The last test checks `NetherNetSignals` relocating a
 * candidate line inside a signal packet. Pongs use the same 35-byte header layout as in the bridge
 * test.
 */
package com.belvalor.shared.multiplayer.lan.wire

import com.belvalor.shared.multiplayer.lan.NetherNetSignals
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LanDiscoveryTest {

    @Test
    fun `a RakNet pong's advertisement gives the world's name, version and max players`() {
        val pong = pong("MCPE;Steve;712;1.21.20;1;8;123;Island;Survival;1;19132;19133;")
        // The semicolon-separated fields supply the name from the 8th field, the version from the
        // 4th and the max players from the 6th.
        assertTrue(TunnelRakNetDiscovery.isUnconnectedPong(pong, pong.size))
        assertEquals(
            TunnelRakNetDiscovery.Advertisement("Island", "1.21.20", 8),
            TunnelRakNetDiscovery.parseAdvertisement(pong, pong.size),
        )
        val ping = TunnelRakNetDiscovery.unconnectedPing()
        // A ping is neither taken for a pong nor parsed.
        assertFalse(TunnelRakNetDiscovery.isUnconnectedPong(ping, ping.size))
        assertNull(TunnelRakNetDiscovery.parseAdvertisement(ping, ping.size))
        // A length past the advertisement's text (or the datagram) yields nothing.
        assertNull(TunnelRakNetDiscovery.parseAdvertisement(pong, pong.size - 1))
        assertNull(TunnelRakNetDiscovery.parseAdvertisement(pong, 19132))
    }

    @Test
    fun `withServerPort rewrites both port fields and the text length`() {
        val pong = pong("MCPE;Steve;712;1.21.20;1;8;123;Island;Survival;1;51000;51001;")
        val rewritten = TunnelRakNetDiscovery.withServerPort(pong, 19134)
        // Both five-digit ports become 19134, while the text around them stays as it was.
        assertEquals("MCPE;Steve;712;1.21.20;1;8;123;Island;Survival;1;19134;19134;", text(rewritten))
        // The 33 bytes before the length field (1 + 8 + 8 + 16) are copied unchanged.
        assertArrayEquals(pong.copyOf(33), rewritten.copyOf(33))
        assertEquals("Island", TunnelRakNetDiscovery.parseAdvertisement(rewritten, rewritten.size)?.name)
        val ping = TunnelRakNetDiscovery.unconnectedPing()
        // A datagram that is not a pong comes back as the very same array, not a copy.
        assertSame(ping, TunnelRakNetDiscovery.withServerPort(ping, 19134))
    }

    @Test
    fun `a NetherNet request and response round-trip with sender and level name`() {
        val request = TunnelNetherNetDiscovery.discoveryRequest()
        val parsed = TunnelNetherNetDiscovery.parse(request, request.size)
        // A request parses with type 0, is not a response and carries no level name.
        assertEquals(0, parsed?.type)
        assertFalse(TunnelNetherNetDiscovery.isDiscoveryResponse(request, request.size))
        assertNull(TunnelNetherNetDiscovery.levelName(parsed!!))

        val server = byteArrayOf(4, 5) + "Steve".toByteArray() + byteArrayOf(6) + "Island".toByteArray() + ByteArray(14)
        // The server bytes are written as lowercase hex text: 28 bytes become 56 characters.
        val hex = server.joinToString("") { "%02x".format(it) }.toByteArray()
        // A little-endian int with the hex length comes first, giving 4 + 56 = 60 bytes.
        val data = ByteBuffer.allocate(4 + hex.size).order(ByteOrder.LITTLE_ENDIAN).putInt(hex.size).put(hex).array()
        // Type 1 with sender 42; the last argument is 20 plus the data size, here 80.
        val response = TunnelNetherNetDiscovery.build(1, data, 42L, 20 + data.size)
        assertTrue(TunnelNetherNetDiscovery.isDiscoveryResponse(response, response.size))
        val packet = TunnelNetherNetDiscovery.parse(response, response.size)!!
        assertEquals(42L, packet.senderId)
        assertArrayEquals(data, packet.data)
        assertEquals("Island", TunnelNetherNetDiscovery.levelName(packet))
    }

    @Test
    fun `a NetherNet packet with a wrong checksum, a short length or another format is rejected`() {
        val request = TunnelNetherNetDiscovery.discoveryRequest()
        // Altering the first byte alone makes parsing return null.
        assertNull(TunnelNetherNetDiscovery.parse(request.copyOf().also { it[0] = (it[0] + 1).toByte() }, request.size))
        // A length 16 bytes short of the packet is refused.
        assertNull(TunnelNetherNetDiscovery.parse(request, request.size - 16))
        val pong = pong("MCPE;Steve;712;1.21.20;1;8;123;Island;Survival;1;19132;19133;")
        // A RakNet pong is another format and does not parse.
        assertNull(TunnelNetherNetDiscovery.parse(pong, pong.size))
    }

    @Test
    fun `a CANDIDATEADD signal is relocated through the NetherNet codec`() {
        val text = "CANDIDATEADD 77 a=candidate:1 1 udp 2122260223 192.168.1.2 50000 typ host generation 0"
            .toByteArray()
        // Signal data is a little-endian long, then an int with the text length, then the text, so
        // the text starts at offset 12.
        val data = ByteBuffer.allocate(12 + text.size).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(9L).putInt(text.size).put(text).array()
        // Type 2 with sender 5; the last argument is 32 plus the text length.
        val signal = TunnelNetherNetDiscovery.build(2, data, 5L, 32 + text.size)
        // Relocation replaces only the candidate's address and port. The type and sender survive
        // the rewrite.
        val rewritten = NetherNetSignals.rewrite(signal) { it.relocated("10.66.0.1", 30000) }
        val packet = TunnelNetherNetDiscovery.parse(rewritten!!, rewritten.size)!!
        assertEquals(2, packet.type)
        assertEquals(5L, packet.senderId)
        assertEquals(
            "CANDIDATEADD 77 a=candidate:1 1 udp 2122260223 10.66.0.1 30000 typ host generation 0",
            String(packet.data, 12, packet.data.size - 12),
        )
        // When the rewrite function returns null, no packet is built.
        assertNull(NetherNetSignals.rewrite(signal) { null })
    }

    private fun pong(advertisement: String): ByteArray {
        val text = advertisement.toByteArray()
        // The layout is 1 + 8 + 8 + 16 + 2 = 35 header bytes before the advertisement text, which
        // `text` reads from offset 35.
        return ByteBuffer.allocate(35 + text.size)
            .put(0x1C).putLong(1234L).putLong(5678L)
            .put(
                byteArrayOf(
                    0x00, 0xFF.toByte(), 0xFF.toByte(), 0x00, 0xFE.toByte(), 0xFE.toByte(), 0xFE.toByte(), 0xFE.toByte(),
                    0xFD.toByte(), 0xFD.toByte(), 0xFD.toByte(), 0xFD.toByte(), 0x12, 0x34, 0x56, 0x78,
                ),
            )
            .putShort(text.size.toShort()).put(text)
            .array()
    }

    private fun text(pong: ByteArray): String = String(pong, 35, pong.size - 35)
}
