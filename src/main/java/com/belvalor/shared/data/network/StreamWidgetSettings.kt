/*
 * Groups two URLs with a list of widget clients, all defaulting to empty.
 */
package com.belvalor.shared.data.network

data class StreamWidgetSettings(
    val url: String = "",
    val dockUrl: String = "",
    val clients: List<StreamWidgetClient> = emptyList(),
)
