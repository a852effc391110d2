package com.belvalor.desktop.app.servers

/**
 * The Boolean from sendPacket is passed back unchanged to the caller.
 */
internal class SendPacketRef(private val session: TunnelRelaySession) : (ByteArray) -> Boolean {
    override fun invoke(frame: ByteArray): Boolean = session.sendPacket(frame)
}
