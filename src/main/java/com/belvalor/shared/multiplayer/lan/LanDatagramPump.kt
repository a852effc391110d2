/*
 * Runs one daemon thread that polls every bound non-blocking UDP channel through a single selector
 * and hands each datagram to the callback given to bind. Callers use bind to open channels, send
 * to write datagrams and release to drop a channel. close flips the open flag, and the loop thread
 * then closes any remaining channels and the selector on its way out. Failures are reported to
 * onError as short messages, mostly only while the pump is still open.
 */
package com.belvalor.shared.multiplayer.lan

import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class LanDatagramPump @Throws(IOException::class) constructor(
    private val onError: (String) -> Unit,
) : Closeable {
    private val selector = Selector.open()
    private val open = AtomicBoolean(true)
    /**
     * This set enforces the channel cap and lists what to close. It is concurrent because bind and
     * release run on other threads than the loop.
     */
    private val channels = ConcurrentHashMap.newKeySet<DatagramChannel>()

    init {
        Thread(
            {
                // 65,507 is the largest IPv4 UDP payload. The one buffer is reused for every
                // packet, which is why bytes are copied out.
                val buffer = ByteBuffer.allocate(65_507)
                try {
                    while (open.get()) {
                        // The 500 ms timeout makes the loop recheck the open flag even when
                        // nothing wakes it.
                        selector.select(500L)
                        val iterator = selector.selectedKeys().iterator()
                        while (iterator.hasNext()) {
                            val key = iterator.next()
                            // A key left in the selected set would be reported again by the next
                            // select.
                            iterator.remove()
                            if (!key.isValid || !key.isReadable) continue
                            val channel = key.channel() as DatagramChannel
                            try {
                                buffer.clear()
                                // A non-blocking receive returns null when no datagram is waiting,
                                // and that key is skipped.
                                val source = channel.receive(buffer) as? InetSocketAddress ?: continue
                                buffer.flip()
                                val bytes = ByteArray(buffer.remaining()).also(buffer::get)
                                @Suppress("UNCHECKED_CAST")
                                val handler = key.attachment() as (InetSocketAddress, ByteArray) -> Unit
                                handler(source, bytes)
                            } catch (error: Exception) {
                                // A failure on one channel does not stop the others.
                                if (open.get() && channel.isOpen) onError("UDP receive failed")
                            }
                        }
                    }
                } catch (error: Exception) {
                    if (open.get()) onError("UDP selector failed")
                } finally {
                    // Runs on every exit of the loop, including after an error.
                    shutdown()
                }
            },
            "pickle-lan-udp",
        ).apply {
            isDaemon = true
            start()
        }
    }

    fun bind(port: Int = 0, onPacket: (InetSocketAddress, ByteArray) -> Unit): DatagramChannel {
        check(open.get())
        // check throws IllegalStateException once 256 channels are bound.
        check(channels.size < MAX_LOCAL_CHANNELS) { "Too many local UDP flows" }
        val channel = DatagramChannel.open()
        return try {
            channel.configureBlocking(false)
            channel.socket().apply {
                // Binding to a port already in use fails instead of sharing it.
                reuseAddress = false
                broadcast = true
                // Port 0 lets the system pick a free port.
                bind(InetSocketAddress(port))
            }
            // Wakes a select in progress so register is not held up waiting on it.
            selector.wakeup()
            channel.register(selector, SelectionKey.OP_READ, onPacket)
            channels.add(channel)
            channel
        } catch (error: Exception) {
            // Closes the half-set-up channel before rethrowing, so the socket is not leaked.
            channel.close()
            throw error
        }
    }

    fun send(channel: DatagramChannel, target: InetSocketAddress, data: ByteArray): Boolean =
        try {
            // A datagram is sent whole or not at all, so a 1,200-byte packet returning 0 means the
            // socket buffer was full.
            val sent = channel.send(ByteBuffer.wrap(data), target) == data.size
            if (!sent) onError("UDP send backpressure")
            sent
        } catch (error: Exception) {
            // After close, send failures are not reported.
            if (open.get()) onError("UDP send failed")
            false
        }

    fun release(channel: DatagramChannel) {
        channels.remove(channel)
        runCatching { channel.close() }
        selector.wakeup()
    }

    override fun close() {
        // Only the first call proceeds, so repeated close calls are harmless.
        if (!open.compareAndSet(true, false)) return
        for (channel in channels) runCatching { channel.close() }
        // Lets the loop see the cleared flag without waiting out the 500 ms timeout.
        selector.wakeup()
    }

    private fun shutdown() {
        for (channel in channels) runCatching { channel.close() }
        runCatching { selector.close() }
    }

    private companion object {
        const val MAX_LOCAL_CHANNELS = 256
    }
}
