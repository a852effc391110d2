/*
 * Describes one login request entry; every field except id is nullable and defaults to null when
 * not given.
 */
package com.belvalor.shared.data.network

data class LoginRequestItem(
    val id: String = "",
    val deviceName: String? = null,
    val platform: String? = null,
    val appVersion: String? = null,
    val country: String? = null,
    val ip: String? = null,
    val createdAt: String? = null,
    val expiresAt: String? = null
)
