/*
 * Wraps the account's device list, which defaults to empty rather than null.
 */
package com.belvalor.shared.data.network

data class AccountDevicesResponse(
    val devices: List<AccountDevice> = emptyList(),
)
