/*
 * Wraps one url string, which defaults to empty so it can be built with no arguments.
 */
package com.belvalor.shared.data.network

data class MissionVisitResponse(
    val url: String = ""
)
