/*
 * Tests MediaCache.getCachedFile against a loopback HttpServer. The server serves a 70,000-byte
 * body only at /media/clip.gif, answers 404 elsewhere and counts every request in hits. Each URL
 * gets a nanoTime query so it is new to the cache even when earlier runs left entries. The first
 * test expects one download and then a cache hit returning the same file. The second expects each
 * 404 to throw IOException without the failure being cached, and no .part file left in the cache
 * folder.
 */
package com.belvalor.desktop.media

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MediaCacheTest {
    private val hits = AtomicInteger()
    /**
     * Values run 0..250 and repeat, so the content depends on position within the body.
     */
    private val body = ByteArray(70_000) { (it % 251).toByte() }
    private lateinit var server: HttpServer
    private lateinit var base: String

    @BeforeEach
    fun startServer() {
        // Sets pickle.dataDir to a fresh temp directory only if nothing has set it yet, so a value
        // already in place is kept.
        if (System.getProperty("pickle.dataDir") == null) {
            System.setProperty("pickle.dataDir", Files.createTempDirectory("media-cache").toString())
        }
        // Port 0 takes any free port; backlog 0 uses the system default.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            hits.incrementAndGet()
            val found = exchange.requestURI.path == "/media/clip.gif"
            // A length of -1 sends no body; the found case sends the body's exact length.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) body.size.toLong() else -1)
            if (found) exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @AfterEach
    fun stopServer() = server.stop(0)

    @Test
    fun `a remote file is downloaded once and then served from the cache`() = runBlocking {
        val url = "$base/media/clip.gif?v=${System.nanoTime()}"
        val first = MediaCache.getCachedFile(url)
        val second = MediaCache.getCachedFile(url)

        assertArrayEquals(body, first.readBytes())
        assertEquals(first, second)
        // A single hit shows the second call did not reach the server.
        assertEquals(1, hits.get())
    }

    @Test
    fun `a failed download throws and leaves nothing cached`() = runBlocking {
        val url = "$base/media/missing.gif?v=${System.nanoTime()}"
        assertThrows<IOException> { runBlocking { MediaCache.getCachedFile(url) } }
        assertThrows<IOException> { runBlocking { MediaCache.getCachedFile(url) } }
        // Two hits: the failure was not cached, so each call went out again.
        assertEquals(2, hits.get())
        // Fetching a good URL gives the cache folder to inspect.
        val folder = MediaCache.getCachedFile("$base/media/clip.gif?v=${System.nanoTime()}").parentFile
        assertTrue(folder.listFiles().orEmpty().none { it.name.endsWith(".part") })
    }
}
