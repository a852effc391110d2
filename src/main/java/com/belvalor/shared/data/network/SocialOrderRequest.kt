/*
 * Request body carrying an ordering as a list of strings, kept in list order.
 */
package com.belvalor.shared.data.network

data class SocialOrderRequest(
    val order: List<String>,
)
