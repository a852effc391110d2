/*
 * Request body carrying social links as a map from string keys to string values.
 */
package com.belvalor.shared.data.network

data class SocialLinksRequest(
    val links: Map<String, String>,
)
