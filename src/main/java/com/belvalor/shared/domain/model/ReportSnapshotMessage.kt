package com.belvalor.shared.domain.model

// Model pro zprávy snapshotu.
data class ReportSnapshotMessage(
    val id: Long = 0,
    val senderId: String = "",
    val senderName: String = "",
    val senderUsername: String = "",
    val text: String = "",
    val mediaUri: String? = null,
    val thumbnailUri: String? = null,
    val mediaType: String? = null,
    val createdAt: String = "",
    val reported: Boolean = false,
    val giftName: String? = null,
)
