/*
 * App configuration payload with a single integer, chatMessageMaxLength, which defaults to 0.
 */
package com.belvalor.shared.data.network

data class AppConfigResponse(
    val chatMessageMaxLength: Int = 0
)
