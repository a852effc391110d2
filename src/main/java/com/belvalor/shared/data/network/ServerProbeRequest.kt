/*
 * Names a host and port to probe; edition defaults to empty.
 */
package com.belvalor.shared.data.network

data class ServerProbeRequest(
    val host: String,
    val port: Int,
    val edition: String = "",
)
