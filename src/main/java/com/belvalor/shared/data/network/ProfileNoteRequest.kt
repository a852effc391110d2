/*
 * Wraps one required note string, which has no default value.
 */
package com.belvalor.shared.data.network

data class ProfileNoteRequest(
    val note: String
)
