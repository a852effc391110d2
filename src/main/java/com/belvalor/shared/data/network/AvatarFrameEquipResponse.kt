/*
 * Holds the id of the equipped frame as a required string.
 */
package com.belvalor.shared.data.network

data class AvatarFrameEquipResponse(val equippedFrameId: String)
