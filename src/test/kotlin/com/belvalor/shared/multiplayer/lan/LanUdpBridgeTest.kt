/*
 * Runs a host bridge and a guest bridge back to back on loopback, with a fake game socket that
 * answers pings with a pong and echoes every other datagram. Each bridge hands its outgoing frames
 * straight to the other's `remoteFrame`, so no network lies between them. A client that sends to
 * the guest's `LOCAL_PORT` must get the host world's advertisement with its ports rewritten, and
 * then have ordinary traffic echoed back unchanged.
 */
package com.belvalor.shared.multiplayer.lan

import com.belvalor.shared.multiplayer.lan.wire.TunnelRakNetDiscovery
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LanUdpBridgeTest {

    @Test
    fun `a guest's local client reaches the host's world through the two bridges`() {
        val loopback = InetAddress.getByName("127.0.0.1")
        // The 5-second socket timeout keeps a lost datagram from hanging the test.
        val game = DatagramSocket(InetSocketAddress(loopback, 0)).apply { soTimeout = 5_000 }
        val advertisement = "MCPE;Steve;712;1.21.20;1;8;123;Island;Survival;1;${game.localPort};${game.localPort};"
        // The game answers a ping with its pong and echoes everything else.
        val gameThread = thread(isDaemon = true) {
            // Any exception ends the loop, whether it comes from `close` or from 5 s without a
            // datagram.
            runCatching {
                while (true) {
                    val packet = DatagramPacket(ByteArray(2048), 2048)
                    game.receive(packet)
                    // A datagram whose first byte is 0x01 gets the pong; anything else is sent
                    // back as received.
                    val reply = if (packet.data[0].toInt() == 0x01) pong(advertisement) else packet.data.copyOf(packet.length)
                    game.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                }
            }
        }
        // `lateinit` lets each bridge's send callback name the other bridge. The callbacks run
        // only after both bridges exist.
        lateinit var host: LanUdpBridge
        lateinit var guest: LanUdpBridge
        host = LanUdpBridge(true, "10.66.0.1", "10.66.0.1", 19132, { guest.remoteFrame(it); true }, {})
        guest = LanUdpBridge(false, "10.66.0.2", "10.66.0.1", 19132, { host.remoteFrame(it); true }, {})
        val client = DatagramSocket(InetSocketAddress(loopback, 0)).apply { soTimeout = 5_000 }
        try {
            val found = pong(advertisement)
            // The host learns the local world from its pong, port and address. The guest learns
            // the port on the host side.
            host.localWorld(found, game.localPort, loopback)
            guest.remotePort(game.localPort)

            val ping = TunnelRakNetDiscovery.unconnectedPing()
            client.send(DatagramPacket(ping, ping.size, loopback, LanUdpBridge.LOCAL_PORT))
            val reply = DatagramPacket(ByteArray(2048), 2048)
            client.receive(reply)
            val answer = reply.data.copyOf(reply.length)
            assertEquals(
                "MCPE;Steve;712;1.21.20;1;8;123;Island;Survival;1;19134;19134;",
                String(answer, 35, answer.size - 35),
            )

            val traffic = byteArrayOf(0x05, 1, 2, 3, 4)
            // Ordinary traffic crosses both bridges to the game and returns unchanged.
            client.send(DatagramPacket(traffic, traffic.size, loopback, LanUdpBridge.LOCAL_PORT))
            client.receive(reply)
            assertArrayEquals(traffic, reply.data.copyOf(reply.length))
        } finally {
            client.close()
            guest.close()
            host.close()
            // Closing the game socket makes its pending `receive` throw, which ends the loop
            // before the join.
            game.close()
            gameThread.join(1_000)
        }
    }

    private fun pong(advertisement: String): ByteArray {
        val text = advertisement.toByteArray()
        // The header is 1 + 8 + 8 + 16 + 2 = 35 bytes: a type byte, two longs, a fixed 16-byte
        // block and a two-byte text length, followed by the text.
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
}
