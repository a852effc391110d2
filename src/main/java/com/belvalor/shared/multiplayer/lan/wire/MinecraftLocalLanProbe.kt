/*
 * Repeatedly broadcasts LAN game discovery pings from a background daemon thread and reports
 * replies that come from this machine. Each cycle sends a RakNet unconnected ping to ten ports and
 * a NetherNet discovery request to one port, for every target address. It then listens for about
 * 1.1 s and passes matching replies to onPong, and sleeps before the next cycle. start and stop
 * share the running flag and the socket field, so stop can end the loop from another thread. The
 * cycle continues only while both running and sessionActive() hold true.
 */
package com.belvalor.shared.multiplayer.lan.wire

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

internal class MinecraftLocalLanProbe(
    private val sessionActive: () -> Boolean,
    private val onPong: (bytes: ByteArray, port: Int, sender: InetAddress) -> Unit,
) {
    /**
     * Set true by start and cleared by stop or by the loop's own exit, so a second start while
     * already running does nothing.
     */
    private val running = AtomicBoolean(false)
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var probeThread: Thread? = null

    @Synchronized
    fun start() {
        // The compare-and-set lets only one caller launch a thread until the flag is cleared
        // again.
        if (!running.compareAndSet(false, true)) return
        Thread(this::runLoop, "pickle-minecraft-local-probe").apply {
            isDaemon = true
            probeThread = this
            start()
        }
    }

    /**
     * Closing the socket makes a blocked receive throw, which ends receiveReplies at once; the
     * outer loop then sees running false once its sleep ends.
     */
    fun stop() {
        running.set(false)
        socket?.close()
        socket = null
    }

    private fun runLoop() {
        try {
            DatagramSocket().use { datagramSocket ->
                socket = datagramSocket
                datagramSocket.broadcast = true
                datagramSocket.reuseAddress = true
                datagramSocket.soTimeout = ReceiveTimeoutMs

                val rakNetPing = TunnelRakNetDiscovery.unconnectedPing()
                val netherNetPing = TunnelNetherNetDiscovery.discoveryRequest()

                // Packets are built once before the loop and reused, since their contents do not
                // change between cycles.
                while (running.get() && sessionActive()) {
                    discoveryTargets().forEach { target ->
                        DiscoveryPorts.forEach { port ->
                            runCatching {
                                datagramSocket.send(DatagramPacket(rakNetPing, rakNetPing.size, target, port))
                            }
                        }
                        // NetherNet discovery port
                        runCatching {
                            datagramSocket.send(
                                DatagramPacket(netherNetPing, netherNetPing.size, target, 7551),
                            )
                        }
                    }

                    receiveReplies(datagramSocket, localIpv4Addresses())
                    // When stopped during the reply window, this skips the sleep and the loop
                    // condition then exits.
                    if (!running.get() || !sessionActive()) continue

                    try {
                        Thread.sleep(ProbeIntervalMs)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }
        } catch (_: Throwable) {
            TunnelDiagnostics.log("Local world probe failed: ${javaClass.simpleName}")
        } finally {
            // Only the thread still recorded as probeThread clears the shared state, so an old
            // thread finishing after stop and a new start cannot reset the new thread's socket or
            // flag.
            synchronized(this) {
                if (probeThread === Thread.currentThread()) {
                    socket = null
                    running.set(false)
                }
            }
        }
    }

    private fun receiveReplies(datagramSocket: DatagramSocket, localAddresses: Set<InetAddress>) {
        val windowEnd = monotonicMillis() + ReceiveWindowMs
        val receiveBuffer = ByteArray(MaxPacketSize)
        while (running.get() && sessionActive() && monotonicMillis() < windowEnd) {
            // Never wait past the end of the reply window.
            datagramSocket.soTimeout = (windowEnd - monotonicMillis())
                .coerceAtLeast(1L)
                .coerceAtMost(ReceiveTimeoutMs.toLong())
                .toInt()
            val packet = DatagramPacket(receiveBuffer, receiveBuffer.size)
            try {
                datagramSocket.receive(packet)
            } catch (_: SocketTimeoutException) {
                continue
            } catch (_: Throwable) {
                return
            }
            // Replies are accepted only from loopback or this machine's own IPv4 addresses, so
            // worlds on other hosts are ignored even though broadcasts reach them.
            if (packet.address.isLoopbackAddress || packet.address in localAddresses) {
                if (
                    TunnelRakNetDiscovery.isUnconnectedPong(packet.data, packet.length) ||
                    TunnelNetherNetDiscovery.isDiscoveryResponse(packet.data, packet.length)
                ) {
                    // The receive buffer is reused for every packet, so the payload is copied to
                    // just its received length before being handed on.
                    onPong(packet.data.copyOf(packet.length), packet.port, packet.address)
                }
            }
        }
    }

    private fun monotonicMillis(): Long = System.nanoTime() / 1_000_000L

    /**
     * Interface lookup errors are swallowed, giving an empty or partial set instead of an
     * exception.
     */
    private fun localIpv4Addresses(): Set<InetAddress> {
        val addresses = linkedSetOf<InetAddress>()
        runCatching {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return@runCatching
            for (networkInterface in interfaces) {
                if (!networkInterface.isUp) continue
                val iterator = networkInterface.inetAddresses
                while (iterator.hasMoreElements()) {
                    val address = iterator.nextElement()
                    if (address is Inet4Address) addresses += address
                }
            }
        }
        return addresses
    }

    /**
     * Targets are loopback, local IPv4 addresses except those beginning 10.66., the global
     * broadcast address, and each up interface's IPv4 broadcast address; the linked set drops
     * duplicates while keeping that order.
     */
    private fun discoveryTargets(): Set<InetAddress> {
        val targets = linkedSetOf<InetAddress>()
        runCatching { targets += InetAddress.getByName("127.0.0.1") }
        targets += localIpv4Addresses().filterNot { it.hostAddress?.startsWith("10.66.") == true }
        runCatching { targets += InetAddress.getByName("255.255.255.255") }
        runCatching {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return@runCatching
            for (networkInterface in interfaces) {
                if (!networkInterface.isUp) continue
                networkInterface.interfaceAddresses.forEach { interfaceAddress ->
                    (interfaceAddress.broadcast as? Inet4Address)?.let { targets += it }
                }
            }
        }
        return targets
    }

    private companion object {
        /**
         * Covers ports 19132 through 19141.
         */
        val DiscoveryPorts = IntArray(10) { 19132 + it }
        const val MaxPacketSize = 2048
        const val ReceiveTimeoutMs = 350
        const val ReceiveWindowMs = 1100L
        const val ProbeIntervalMs = 1200L
    }
}
