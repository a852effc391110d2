/*
 * One ICE server entry: its URLs plus an optional username and credential, empty by default.
 */
package com.belvalor.shared.data.network

data class IceServerDto(
    val urls: List<String> = emptyList(),
    val username: String? = null,
    val credential: String? = null,
)
