/*
 * Single-field request body that carries the text of a rejection reason.
 */
package com.belvalor.shared.data.network

data class ContentRejectRequest(val reason: String)
