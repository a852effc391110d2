/*
 * Holds the list's filter criteria and sort order; an empty string turns that criterion off.
 */
package com.belvalor.desktop.app.servers

data class ServerFilter(
    val query: String = "",
    val theme: String = "",
    val version: String = "",
    val type: String = "",
    val sort: SortMode = SortMode.New,
)
