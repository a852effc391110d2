/*
 * Keeps one bound local socket per remote flow, keyed by remote address, both ports and the local
 * target. The target's replies are relayed back as frames with the ports swapped. forward, reap
 * and close share the map under the instance lock, and reap must be called periodically to release
 * sockets idle for over 120 seconds.
 */
package com.belvalor.shared.multiplayer.lan

import com.belvalor.shared.multiplayer.lan.wire.IpPacketRewriter
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel

internal class LanUdpFlows(
    private val pump: LanDatagramPump,
    private val send: (peer: String, source: Int, destination: Int, data: ByteArray) -> Unit,
    private val outgoingSignal: (peer: String, data: ByteArray) -> ByteArray?,
) {
    private data class Key(
        val peer: String,
        val source: Int,
        val destination: Int,
        val target: InetSocketAddress,
    )

    private class Flow(val channel: DatagramChannel, var used: Long)

    private val flows: MutableMap<Key, Flow> = LinkedHashMap()

    @Synchronized
    fun forward(packet: IpPacketRewriter.Ipv4UdpDatagram, target: InetSocketAddress, payload: ByteArray) {
        val key = Key(packet.sourceAddress, packet.sourcePort, packet.destinationPort, target)
        val now = System.nanoTime()
        val flow = flows[key] ?: run {
            // At most 96 flows exist at once; a packet that would open another flow is dropped.
            if (flows.size >= 96) return
            // value is assigned right after bind returns. A reply arriving before then blocks on
            // the lock that forward still holds.
            lateinit var value: Flow
            val channel = pump.bind { sender, data ->
                if (sender != target) return@bind
                synchronized(this) { value.used = System.nanoTime() }
                val reply = if (key.destination == 7551)
                    outgoingSignal(key.peer, data) else data
                // A flow from port 40000 to 7551 answers from 7551 to 40000.
                reply?.let { send(key.peer, key.destination, key.source, it) }
            }
            value = Flow(channel, now)
            flows[key] = value
            value
        }
        flow.used = now
        pump.send(flow.channel, target, payload)
    }

    @Synchronized
    fun reap(now: Long) {
        val deadline = 120_000_000_000L
        val iterator = flows.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Each forward or reply refreshes used, so only flows silent both ways expire.
            if (now - entry.value.used > deadline) {
                pump.release(entry.value.channel)
                iterator.remove()
            }
        }
    }

    @Synchronized
    fun close() {
        flows.values.forEach { pump.release(it.channel) }
        flows.clear()
    }
}
