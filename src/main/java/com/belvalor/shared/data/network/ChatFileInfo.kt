package com.belvalor.shared.data.network

/** Name and size in bytes of a chat file. */
data class ChatFileInfo(
    val name: String = "",
    val sizeBytes: Long = 0,
)
