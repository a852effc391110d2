/*
 * Holds five string fields for a world alert; kind defaults to "criteria", all others to empty
 * strings.
 */
package com.belvalor.shared.data.network

data class CreateWorldAlertRequest(
    val kind: String = "criteria",
    val hostUserId: String = "",
    val version: String = "",
    val theme: String = "",
    val worldType: String = ""
)
