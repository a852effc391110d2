package com.belvalor.shared.data.network

/** Сессия звонка. */
data class CallInfoDto(
    val id: Long = 0,
    val callerId: String = "",
    val calleeId: String = "",
    val state: String = "",
    val reason: String? = null,
    val callerName: String = "",
    val callerAvatarUri: String? = null,
    val callerAvatarId: String? = null,
    val callerAvatarFrameId: String? = null,
    val startedAt: String? = null,
    val answeredAt: String? = null,
)
