/*
 * Holds three optional string lists, left, right and top, each null by default.
 */
package com.belvalor.shared.domain.model

data class DesktopColumns(
    val left: List<String>? = null,
    val right: List<String>? = null,
    val top: List<String>? = null,
)
