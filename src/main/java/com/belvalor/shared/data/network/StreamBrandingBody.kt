/*
 * Carries three stream branding flags, each false by default.
 */
package com.belvalor.shared.data.network

data class StreamBrandingBody(
    val hideLogo: Boolean = false,
    val hideBanner: Boolean = false,
    val canHide: Boolean = false,
)
