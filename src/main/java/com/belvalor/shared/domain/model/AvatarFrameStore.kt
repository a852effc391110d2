package com.belvalor.shared.domain.model

/** State of the avatar-frame store. */
data class AvatarFrameStore(
    val balance: Int = 0,
    val equippedFrameId: String = "pickle_neon",
    val items: List<AvatarFrame> = emptyList(),
    val isLoading: Boolean = false,
    /** Id of a purchased frame that is still pending, if any. */
    val pendingPurchasedFrameId: String? = null,
    val error: String? = null,
)
