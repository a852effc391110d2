/*
 * Ban appeal body that pairs the appeal token with the appeal text.
 */
package com.belvalor.shared.data.network

data class BanAppealRequest(
    val appealToken: String,
    val text: String,
)
