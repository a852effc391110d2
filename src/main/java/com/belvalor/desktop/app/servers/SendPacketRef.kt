package com.belvalor.desktop.app.servers

/**
 * The Boolean from sendFrame is passed back unchanged to the caller.
 */
internal class SendPacketRef(private val session: TunnelRelaySession) : (ByteArray) -> Boolean {
    override fun invoke(frame: ByteArray): Boolean = session.sendFrame(frame)
}
