/*
 * Holds a name paired with an optional media id.
 */
package com.belvalor.desktop.ui.servers

internal class ContentMediaRef(
    val name: String,
    val mediaId: String?,
)
