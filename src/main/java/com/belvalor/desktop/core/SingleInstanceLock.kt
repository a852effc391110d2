/*
 * Makes sure only one process holds an exclusive lock on a file in the data directory, and lets
 * later launches signal that process. acquire either returns a locked instance whose daemon thread
 * accepts loopback connections, or, when the lock is taken, pings the port recorded by the holder
 * and returns null. Each accepted connection is closed immediately and runs onActivate.
 */
package com.belvalor.desktop.core

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.concurrent.thread
import kotlin.io.path.readText

/**
 * Process-wide lock + activation channel. The first instance binds a
 * loopback socket on an ephemeral port and writes the port under [AppDataPaths];
 * later launches connect to it to signal activation and get no lock.
 */
class SingleInstanceLock private constructor(
    private val channel: FileChannel,
    @Suppress("unused") private val lock: FileLock,
    private val server: ServerSocket,
) : AutoCloseable {

    /**
     * Volatile because the accept thread reads it while another thread sets it; pings that arrive
     * before setOnActivate do nothing.
     */
    @Volatile
    private var onActivate: () -> Unit = {}

    fun setOnActivate(block: () -> Unit) {
        onActivate = block
    }

    override fun close() {
        runCatching { server.close() }
        runCatching { lock.release() }
        runCatching { channel.close() }
    }

    companion object {
        /** Attempt to become the active instance. Returns null if another
         * instance is already running. */
        fun acquire(baseDir: Path = AppDataPaths.dataDir): SingleInstanceLock? {
            val portFile = baseDir.resolve("instance.port")
            val lockFile = baseDir.resolve("instance.lock")
            val channel = FileChannel.open(
                lockFile,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            )
            // Null from tryLock means another process holds the lock; an exception, such as an
            // overlapping lock within this JVM, counts the same.
            val lock = runCatching { channel.tryLock() }.getOrNull()
            if (lock == null) {
                runCatching { channel.close() }
                val port = runCatching {
                    portFile.readText().trim().toInt()
                }.getOrNull()
                if (port != null) {
                    runCatching {
                        Socket(InetAddress.getLoopbackAddress(), port).close()
                    }
                }
                return null
            }
            // Port 0 lets the OS pick a free loopback port; the file is written only after
            // binding, so readers get a listening port.
            val server = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
            Files.writeString(portFile, server.localPort.toString())

            val instance = SingleInstanceLock(channel, lock, server)
            thread(isDaemon = true, name = "pickle-single-instance") {
                while (!server.isClosed) {
                    // After close shuts the server, accept throws and the loop ends.
                    val s = runCatching { server.accept() }.getOrNull() ?: break
                    runCatching { s.close() }
                    instance.onActivate()
                }
            }
            return instance
        }
    }
}
