package com.belvalor.shared.data.network

/** Ответ со звонком и ключом сессии. */
data class CallResponse(
    val call: CallInfoDto? = null,
    val sessionKey: String? = null,
)
