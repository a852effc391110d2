/*
 * Wraps one call's info, which stays null unless a value is supplied.
 */
package com.belvalor.shared.data.network

data class CurrentCallResponse(
    val call: CallInfoDto? = null
)
