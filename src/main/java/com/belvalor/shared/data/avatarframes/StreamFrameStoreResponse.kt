/*
 * Groups a balance, the equipped frame id and the frame list; all nullable.
 */
package com.belvalor.shared.data.avatarframes

data class StreamFrameStoreResponse(
    val balance: Int? = null,
    val equippedFrameId: String? = null,
    val items: List<StreamFrameDto>? = null,
)
