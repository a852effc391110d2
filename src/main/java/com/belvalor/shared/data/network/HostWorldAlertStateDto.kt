/*
 * Holds whether host world alerts are on; it defaults to disabled.
 */
package com.belvalor.shared.data.network

data class HostWorldAlertStateDto(
    val enabled: Boolean = false,
)
