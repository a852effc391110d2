/*
 * Wraps a list of ContactName entries, and the list itself may be null.
 */
package com.belvalor.shared.data.network

data class ContactNamesResponse(
    val names: List<ContactName>? = null,
)
