/*
 * Gson maps the JSON keys sent and skipped onto private nullable lists, which the public getters
 * expose as lists that are never null.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

data class WorldInviteResponse(
    @SerializedName("sent") private val rawSent: List<String>? = null,
    @SerializedName("skipped") private val rawSkipped: List<WorldInviteSkipDto>? = null
) {
    val sent: List<String> get() = rawSent.orEmpty()
    val skipped: List<WorldInviteSkipDto> get() = rawSkipped.orEmpty()
}
