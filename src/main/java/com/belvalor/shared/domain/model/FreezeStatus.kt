/*
 * Defaults to not frozen, an id of 0 and every text field null.
 */
package com.belvalor.shared.domain.model

data class FreezeStatus(
    val frozen: Boolean = false,
    val id: Long = 0,
    val reason: String? = null,
    val until: String? = null,
    val createdAt: String? = null,
    val appealStatus: String? = null,
)
