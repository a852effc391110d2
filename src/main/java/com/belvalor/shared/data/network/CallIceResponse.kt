package com.belvalor.shared.data.network

/** ICE-серверы для звонка. */
data class CallIceResponse(
    val iceServers: List<IceServerDto> = emptyList(),
    val relay: Boolean = false,
)
