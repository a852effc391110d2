/*
 * Carries an approve flag and a note that defaults to empty.
 */
package com.belvalor.shared.data.network

data class DecideAppealRequest(
    val approve: Boolean,
    val note: String = "",
)
