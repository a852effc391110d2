/*
 * One platform row; RoleRanking toggles enabled by matching key.
 */
package com.belvalor.desktop.app.stream

data class PlatformRow(
    val key: String,
    val name: String,
    val connected: Boolean,
    val enabled: Boolean,
    val account: String,
)
