package com.belvalor.shared.multiplayer.lan

import com.belvalor.shared.multiplayer.lan.wire.IpPacketRewriter
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel

/**
 * Rewrites NetherNet candidate ports into a bounded slot range, keyed per peer. Candidates
 * arriving from a peer are served through local loopback proxy channels.
 */
internal class IceUdpRoutes(
    private val pump: LanDatagramPump,
    private val localVirtual: String,
    private val emit: (String, Int, Int, ByteArray) -> Unit
) {
    /**
     * used holds the System.nanoTime of the last lookup or refresh, and reap compares it against
     * its timeout.
     */
    private data class Target(val peer: String, val endpoint: InetSocketAddress, var used: Long)
    /**
     * client stays null until the first local sender arrives and is then fixed to that sender.
     */
    private class Proxy(val peer: String, val slot: Int, val channel: DatagramChannel, var client: InetSocketAddress?, var used: Long)

    /**
     * Keyed by slot port.
     */
    private val targets = mutableMapOf<Int, Target>()
    /**
     * Keyed by the proxy channel's own local port, the value returnPacket matches against
     * destinationPort.
     */
    private val proxies = mutableMapOf<Int, Proxy>()
    private val localAddresses = LanAddresses.own()
    private var nextSlot = 30_000

    @Synchronized
    fun outgoing(peer: String, payload: ByteArray): ByteArray? {
        return NetherNetSignals.rewrite(payload) { candidate ->
            val host = LanAddresses.candidateAddress(candidate.address) ?: return@rewrite null
            // Candidates on ports 7551 or 19134 get no slot; the callback returns null for them.
            if (candidate.port == 7551 || candidate.port == 19134) return@rewrite null
            val endpoint = InetSocketAddress(host, candidate.port)
            // The same peer and endpoint reuse their slot, and the lookup refreshes its timestamp.
            val slot = targets.entries.firstOrNull { it.value.peer == peer && it.value.endpoint == endpoint }
                ?.let { it.value.used = System.nanoTime(); it.key }
                ?: run {
                    if (targets.size >= 128) return@rewrite null
                    var attempts = 0
                    while (targets.containsKey(nextSlot) && attempts++ < 1024) {
                        // Wraps within 1024 slots: 31023 becomes 30000 + (1023 + 1) % 1024 =
                        // 30000.
                        nextSlot = 30_000 + (nextSlot - 30_000 + 1) % 1_024
                    }
                    if (attempts >= 1_024) return@rewrite null
                    val selected = nextSlot
                    targets[selected] = Target(peer, endpoint, System.nanoTime())
                    nextSlot = 30_000 + (nextSlot - 30_000 + 1) % 1_024
                    selected
                }
            candidate.relocated(localVirtual, slot)
        }
    }

    @Synchronized
    fun incoming(peer: String, payload: ByteArray): ByteArray? {
        return NetherNetSignals.rewrite(payload) { candidate ->
            if (candidate.address != peer || candidate.port !in 30_000 until 31_024) return@rewrite null
            val proxy = proxies.values.firstOrNull { it.peer == peer && it.slot == candidate.port }
                ?: run {
                    if (proxies.size >= 128) return@rewrite null
                    // The bind callback needs the proxy, but the proxy needs the channel that bind
                    // returns.
                    lateinit var created: Proxy
                    val channel = pump.bind { source, bytes ->
                        if (!source.address.isLoopbackAddress && source.address !in localAddresses) {
                            return@bind
                        }
                        // Inside the lambda, this is the routes object, so the lock is the same
                        // one the synchronized methods use; emit runs after the lock is released.
                        synchronized(this) {
                            if (created.client != null && created.client != source) return@bind
                            created.client = source
                            created.used = System.nanoTime()
                        }
                        emit(peer, channelPort(created.channel), created.slot, bytes)
                    }
                    created = Proxy(peer, candidate.port, channel, null, System.nanoTime())
                    proxies[channelPort(channel)] = created
                    created
                }
            proxy.used = System.nanoTime()
            candidate.relocated("127.0.0.1", channelPort(proxy.channel))
        }
    }

    @Synchronized
    fun target(peer: String, slot: Int): InetSocketAddress? {
        val target = targets[slot]?.takeIf { it.peer == peer } ?: return null
        target.used = System.nanoTime()
        return target.endpoint
    }

    @Synchronized
    fun returnPacket(packet: IpPacketRewriter.Ipv4UdpDatagram): Boolean {
        val proxy = proxies[packet.destinationPort] ?: return false
        // Returns true even when it drops the packet, because the port belongs to a proxy.
        if (packet.sourceAddress != proxy.peer || packet.sourcePort != proxy.slot) return true
        proxy.used = System.nanoTime()
        // The payload is dropped if no local client has sent anything yet.
        proxy.client?.let { pump.send(proxy.channel, it, packet.payload) }
        return true
    }

    @Synchronized
    fun reap(now: Long) {
        // 120 seconds, in nanoseconds.
        val timeoutNanos = 120_000_000_000L
        targets.entries.removeAll { now - it.value.used > timeoutNanos }
        val iterator = proxies.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (now - entry.value.used > timeoutNanos) {
                pump.release(entry.value.channel)
                iterator.remove()
            }
        }
    }

    @Synchronized
    fun close() {
        proxies.values.forEach { pump.release(it.channel) }
        proxies.clear()
        targets.clear()
    }

    private fun channelPort(channel: DatagramChannel): Int =
        (checkNotNull(channel.localAddress) as InetSocketAddress).port
}
