/*
 * Packs a message and a port into bracket-tagged text and reads it back, cutting the message to 64
 * characters. format turns brackets into parentheses so the tags stay unambiguous.
 */
package com.belvalor.desktop.app.servers

object MotdCodec {
    data class Parsed(val motd: String, val port: Int)

    fun parse(s: String): Parsed? {
        val motd = s.substringAfter("[MOTD]", "").substringBefore("[/MOTD]", "")
        val adText = s.substringAfter("[AD]", "").substringBefore("[/AD]", "").trim()
        val port = adText.toIntOrNull() ?: return null
        /**
         * Ports outside 1..65535, such as 0 or 70000, and text without an [MOTD] tag give null.
         */
        if (port !in 1..65535 || !s.contains("[MOTD]")) return null
        return Parsed(motd.take(64), port)
    }

    fun format(motd: String, port: Int): String =
        "[MOTD]${motd.replace("[", "(").replace("]", ")").take(64)}[/MOTD][AD]$port[/AD]"
}
