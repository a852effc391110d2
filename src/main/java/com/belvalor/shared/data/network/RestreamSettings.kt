/*
 * Holds one flag for whether restreaming is enabled, off by default.
 */
package com.belvalor.shared.data.network

data class RestreamSettings(
    val enabled: Boolean = false,
)
