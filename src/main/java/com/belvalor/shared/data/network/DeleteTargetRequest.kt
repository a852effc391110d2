/*
 * Request body carrying one optional reason string that defaults to empty.
 */
package com.belvalor.shared.data.network

data class DeleteTargetRequest(
    val reason: String = ""
)
