/*
 * Carries a single required Long message id with no default value.
 */
package com.belvalor.shared.data.network

data class MarkDirectReadRequest(
    val messageId: Long
)
