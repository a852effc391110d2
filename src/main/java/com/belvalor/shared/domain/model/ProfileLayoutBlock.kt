/*
 * Pairs a layout block key with a visibility flag, shown by default.
 */
package com.belvalor.shared.domain.model

data class ProfileLayoutBlock(
    val key: String = "",
    val visible: Boolean = true
)
