/*
 * Request body whose reason string has no default and must be given.
 */
package com.belvalor.shared.data.network

data class DeleteWorldRequest(
    val reason: String
)
