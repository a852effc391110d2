package com.belvalor.shared.multiplayer.lan

import com.belvalor.shared.multiplayer.lan.wire.TunnelNetherNetDiscovery
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Rewrites the ICE candidate addresses carried in NetherNet discovery
 * signalling packets (type 2): the `a=candidate` lines of the
 * CONNECTREQUEST/CONNECTRESPONSE bodies, and the stand-alone candidate of
 * CANDIDATEADD messages.
 *
 * Packets that do not parse, packets of another type and other message types
 * pass through untouched.  A signalling packet whose data or length field is
 * out of range, or whose candidate cannot be relocated, is dropped.
 */
object NetherNetSignals {

    private const val MAX_DATA_LEN = 60_000

    /** An ICE transport address pulled from a candidate line. */
    data class Candidate(val address: String, val port: Int, val words: List<String>, val prefixed: Boolean) {
        /** The same candidate line with host and port swapped for the relocated endpoint. */
        fun relocated(address: String, port: Int): String {
            val words = words.toMutableList()
            // Indices 4 and 5 always exist, because candidate() accepts only lines of at least 8
            // words.
            words[4] = address
            words[5] = port.toString()
            val line = words.joinToString(" ")
            return if (prefixed) "a=$line" else line
        }
    }

    /**
     * Parses an ICE candidate line: `candidate:<f> 1 <proto> <prio> <ip>
     * <port> typ ..`.  The transport address is always the fifth word here,
     * never the last (a server-reflexive candidate carries a `raddr` after
     * it), so the relocated endpoint can be written back in the same slot.
     * Only UDP candidates for component 1 with a port in 1..65535 are
     * accepted; anything else yields null.
     */
    fun candidate(line: String): Candidate? {
        val prefixed = line.startsWith("a=")
        val words = line.removePrefix("a=").trim().split(Regex("\\s+"))
        if (words.size < 8 || !words[0].startsWith("candidate:") || words[1] != "1" ||
            !words[2].equals("udp", ignoreCase = true) || words[6] != "typ"
        ) {
            return null
        }
        val port = words[5].toIntOrNull()?.takeIf { it in 1..65_535 } ?: return null
        return Candidate(words[4], port, words, prefixed)
    }

    /**
     * Rewrites [packet]'s ICE candidates through [relocate]; returning null
     * drops the candidate line, or the whole packet for CANDIDATEADD.  Lines
     * that are not candidates are kept, and other message types pass through
     * untouched.
     */
    fun rewrite(packet: ByteArray, relocate: (Candidate) -> String?): ByteArray? {
        val discovery = TunnelNetherNetDiscovery.parse(packet, packet.size) ?: return packet
        // Only signalling packets (type 2) carry candidates.
        if (discovery.type != 2) return packet
        val data = discovery.data
        // Fewer than 12 bytes leaves no room for the header read below.
        if (data.size !in 12..MAX_DATA_LEN) return null

        // The little-endian length in bytes 8..11 is only range-checked. The text below is always
        // taken from every byte after the 12-byte header, whatever the field says.
        val netherNetLen = ByteBuffer.wrap(data, 8, 4).order(ByteOrder.LITTLE_ENDIAN).int
        if (netherNetLen !in 0..(data.size - 12)) return null
        val text = String(data, 12, data.size - 12, Charsets.UTF_8)

        // MessageType + " " + ID + " " + Body; the body keeps its own spaces.
        val parts = text.split(' ', limit = 3)
        // A message with no body, or with an ID longer than 64 characters, passes through
        // unchanged.
        if (parts.size < 3 || parts[1].length > 64) return packet

        val body = when (parts[0]) {
            "CONNECTREQUEST", "CONNECTRESPONSE" -> parts[2].split('\n')
                .mapNotNull { line ->
                    val l = line.trimEnd('\r')
                    // Lines that are not candidates are kept as they are. Candidate lines that
                    // fail to parse, or that relocate rejects, are dropped. The joined body always
                    // uses CRLF, so an LF-only body comes back with CRLF.
                    if (!l.startsWith("a=candidate:")) l else candidate(l)?.let(relocate)
                }
                .joinToString("\r\n")
            "CANDIDATEADD" -> {
                // The whole body of a CANDIDATEADD must be one candidate. Otherwise the packet is
                // dropped, not passed through.
                val c = candidate(parts[2]) ?: return null
                relocate(c) ?: return null
            }
            else -> return packet
        }

        val payload = "${parts[0]} ${parts[1]} $body".toByteArray(Charsets.UTF_8)
        // Relocated addresses can lengthen the text, so the rebuilt size is checked again.
        if (payload.size > MAX_DATA_LEN) return null
        // The first 8 header bytes are copied verbatim, and only the length field is rewritten.
        val out = ByteBuffer.allocate(12 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(data, 0, 8)
            .putInt(minOf(payload.size, 1140))
            .put(payload)
            .array()
        // Example: a 200-byte payload gives a length field of 200 and msgLen 232. A 2000-byte
        // payload gives 1140 and 1172.
        val msgLen = 32 + minOf(payload.size, 1140)
        return TunnelNetherNetDiscovery.build(discovery.type, out, discovery.senderId, msgLen)
    }
}
