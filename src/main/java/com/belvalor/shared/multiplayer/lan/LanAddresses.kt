package com.belvalor.shared.multiplayer.lan

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

object LanAddresses {
    private const val VPN_BYPASS_PREFIX = "10.66."

    fun own(): Set<InetAddress> =
        buildSet {
            add(InetAddress.getByName("127.0.0.1"))
            // If enumeration throws, the set keeps what was added so far, which always includes
            // 127.0.0.1.
            runCatching {
                // A null result ends the build with only the loopback entry.
                val interfaces = NetworkInterface.getNetworkInterfaces() ?: return@buildSet
                Collections.list(interfaces)
                    .asSequence()
                    .filter { iface -> iface.isUp }
                    .forEach { iface ->
                        Collections.list(iface.inetAddresses)
                            .asSequence()
                            // Addresses in the 10.66. range are not counted as own.
                            .filter { address -> address.hostAddress?.startsWith(VPN_BYPASS_PREFIX) != true }
                            .forEach(::add)
                    }
            }
        }

    fun isOwn(address: InetAddress): Boolean = address.isLoopbackAddress || address in own()

    fun ipv4(): List<InetAddress> = own().filterIsInstance<Inet4Address>()

    fun candidateAddress(text: String): InetAddress? {
        if (text.length > 64 || !text.matches(Regex("[0-9a-fA-F:.%]+"))) return null
        // A parse failure and a parsed address that is not own both give null.
        return runCatching { InetAddress.getByName(text) }.getOrNull()?.takeIf(::isOwn)
    }
}
