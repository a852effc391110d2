/*
 * Holds an account's connection state, settings and last sync error, each defaulted so that an
 * empty instance means no account.
 */
package com.belvalor.shared.data.network

data class RestreamAccount(
    val connected: Boolean = false,
    val configured: Boolean = false,
    val username: String = "",
    val settings: RestreamSettings = RestreamSettings(),
    val reconnectRequired: Boolean = false,
    val lastSyncError: String = "",
)
