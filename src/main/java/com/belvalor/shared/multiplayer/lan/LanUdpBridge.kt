/*
 * Bridges UDP traffic between IPv4 frames carried over a relay and sockets on this machine, acting
 * either as host or as guest. On a guest, a root socket bound to LOCAL_PORT takes in local
 * discovery and game datagrams and wraps them into frames for hostVirtual. remoteFrame unwraps
 * frames from the peer and answers through that socket on a guest, or hands them to LanUdpFlows on
 * a host, which keeps one socket per remote flow. Payloads on port 7551 pass through IceUdpRoutes
 * in both directions. tick must be called periodically to reap idle flows and, on a guest, to send
 * discovery probes.
 */
package com.belvalor.shared.multiplayer.lan

import com.belvalor.shared.multiplayer.lan.wire.IpPacketRewriter
import com.belvalor.shared.multiplayer.lan.wire.TunnelNetherNetDiscovery
import com.belvalor.shared.multiplayer.lan.wire.TunnelRakNetDiscovery
import java.io.Closeable
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel

/**
 * Forwards UDP datagrams between the virtual tunnel network and local
 * Minecraft worlds. Each remote flow gets its own local socket.
 */
internal class LanUdpBridge(
    private val host: Boolean,
    private val localVirtual: String,
    private val hostVirtual: String,
    initialPort: Int,
    private val emitFrame: (ByteArray) -> Boolean,
    private val diagnostic: (String) -> Unit,
) : Closeable {
    private val localAddresses = LanAddresses.own()
    private val pump = LanDatagramPump(diagnostic)
    private val ice = IceUdpRoutes(pump, localVirtual, ::emit)
    /**
     * Replies from flow sockets leave through emit, and those on port 7551 first pass through
     * ice.outgoing, which can drop them by returning null.
     */
    private val flows = LanUdpFlows(pump, ::emit, ice::outgoing)

    private var root: DatagramChannel? = null
    @Volatile private var rakNetTarget: InetSocketAddress? = null
    @Volatile private var netherNetTarget: InetSocketAddress? = null
    /**
     * 7551 here means only a NetherNet world is known, which stops a guest from forwarding RakNet
     * datagrams or sending RakNet pings.
     */
    @Volatile private var minecraftPort = initialPort
    @Volatile private var rakNetClient: InetSocketAddress? = null
    @Volatile private var netherNetClient: InetSocketAddress? = null
    @Volatile private var netherNetAdvertisement: ByteArray? = null
    @Volatile private var closed = false
    /**
     * System.nanoTime of the last stored advertisement; 0 until one arrives.
     */
    @Volatile private var advertisementAt = 0L

    init {
        try {
            // Only a guest binds the root socket, so on a host root stays null and rootReply and
            // advertise do nothing. Datagrams from other machines are ignored.
            root = if (host) null else pump.bind(LOCAL_PORT) { sender, payload ->
                if (sender.address.isLoopbackAddress || sender.address in localAddresses) {
                    val discovery = TunnelNetherNetDiscovery.parse(payload, payload.size)
                    if (discovery != null) {
                        // Local type 1 messages are not relayed. Other discovery messages go to
                        // the host after ice.outgoing, and the sender is remembered so rootReply
                        // can answer it.
                        if (discovery.type == 1) return@bind
                        netherNetClient = sender
                        ice.outgoing(hostVirtual, payload)?.let {
                            emit(hostVirtual, LOCAL_PORT, 7551, it)
                        }
                    } else if (minecraftPort != 7551) {
                        rakNetClient = sender
                        emit(hostVirtual, LOCAL_PORT, minecraftPort, payload)
                    }
                }
            }
        } catch (exception: Exception) {
            // The half-built object is never returned, so any socket already bound is released
            // here before rethrowing.
            pump.close()
            throw exception
        }
    }

    /**
     * Learns from a reply's payload where a local world answers. A pong from port 19140 makes
     * 19140 both the RakNet target and minecraftPort.
     */
    fun localWorld(payload: ByteArray, port: Int, address: InetAddress) {
        if (address !in localAddresses && !address.isLoopbackAddress) return
        when {
            TunnelRakNetDiscovery.isUnconnectedPong(payload, payload.size) -> {
                rakNetTarget = InetSocketAddress(address, port)
                minecraftPort = port
            }
            TunnelNetherNetDiscovery.isDiscoveryResponse(payload, payload.size) -> {
                netherNetTarget = InetSocketAddress(address, port)
                // Without a RakNet world, fall back to the NetherNet port.
                if (rakNetTarget == null) minecraftPort = 7551
            }
        }
    }

    fun remoteFrame(bytes: ByteArray) {
        if (closed) return
        val packet = IpPacketRewriter.ipv4UdpDatagram(bytes, bytes.size) ?: return
        if (packet.destinationAddress != localVirtual) return
        // Guests only accept packets from the host's virtual address.
        if (!host && packet.sourceAddress != hostVirtual) return
        // ICE return traffic is consumed before any other routing.
        if (ice.returnPacket(packet)) return
        if (!host && packet.destinationPort == LOCAL_PORT) {
            rootReply(packet)
            return
        }
        // On a host, 7551 reaches the NetherNet world, and 19132..19141 or the learned
        // minecraftPort reach the RakNet world. Guests reach local targets only through ICE
        // routes; a null target drops the frame.
        var target = when (packet.destinationPort) {
            in 30000..31023 ->
                ice.target(packet.sourceAddress, packet.destinationPort)
            7551 ->
                if (host) netherNetTarget else null
            in 19132..19141 ->
                if (host) rakNetTarget else null
            else ->
                if (host && packet.destinationPort == minecraftPort) rakNetTarget else null
        } ?: return
        // ice.incoming can drop a 7551 payload by returning null.
        val payload = if (packet.destinationPort == 7551)
            ice.incoming(packet.sourceAddress, packet.payload) else packet.payload
        if (payload != null) flows.forward(packet, target, payload)
    }


    private fun rootReply(packet: IpPacketRewriter.Ipv4UdpDatagram) {
        val channel = root ?: return
        val discovery = TunnelNetherNetDiscovery.parse(packet.payload, packet.payload.size)
        // Type 1 carries a world advertisement, type 2 a signalling message.
        when (discovery?.type) {
            1 -> {
                netherNetAdvertisement = packet.payload
                advertisementAt = System.nanoTime()
                advertise(packet.payload)
            }
            2 -> {
                ice.incoming(packet.sourceAddress, packet.payload)?.let {
                    netherNetClient?.let { target -> pump.send(channel, target, it) }
                }
            }
            null -> rakNetClient?.let {
                // The server port inside the reply is rewritten to LOCAL_PORT, so local clients
                // are pointed at the root socket.
                pump.send(
                    channel,
                    it,
                    TunnelRakNetDiscovery.withServerPort(packet.payload, LOCAL_PORT),
                )
            }
        }
    }

    /**
     * Sends to port 7551 on each IPv4 address of this machine.
     */
    private fun advertise(data: ByteArray) {
        val channel = root ?: return
        localAddresses.filter { it is Inet4Address }.forEach {
            pump.send(
                channel,
                InetSocketAddress(it, 7551),
                data,
            )
        }
    }

    fun tick() {
        if (closed) return
        val now = System.nanoTime()
        ice.reap(now)
        flows.reap(now)
        if (!host) {
            // Probe the host for RakNet and NetherNet worlds.
            if (minecraftPort != 7551) {
                emit(hostVirtual, LOCAL_PORT, minecraftPort,
                    TunnelRakNetDiscovery.unconnectedPing())
            }
            emit(hostVirtual, LOCAL_PORT, 7551,
                TunnelNetherNetDiscovery.discoveryRequest())
            // Repeat a recent advertisement for local clients.
            if (now - advertisementAt < 10_000_000_000L) {
                netherNetAdvertisement?.let(::advertise)
            }
        }
    }

    fun port(): Int = minecraftPort

    fun remotePort(port: Int) {
        // Ignored on a host and for ports outside 1..65535.
        if (host || port !in 1..65535) return
        minecraftPort = port
    }

    fun unavailable() {
        netherNetAdvertisement = null
    }

    private fun emit(peer: String, source: Int, destination: Int, data: ByteArray) {
        if (closed) return
        val packet = IpPacketRewriter.buildIpv4UdpPacket(
            localVirtual,
            peer,
            source,
            destination,
            data,
        ) ?: return
        // A rejected frame is reported but not retried.
        if (!emitFrame(packet)) diagnostic("Relay rejected packet; reconnect required")
    }

    override fun close() {
        // closed is set first, so remoteFrame, tick and emit stop before the sockets are released.
        closed = true
        flows.close()
        ice.close()
        pump.close()
    }

    companion object {
        const val LOCAL_PORT = 19134
    }
}
