/*
 * Single-field request body that names a cover by its string coverId.
 */
package com.belvalor.shared.data.network

data class CoverRequest(val coverId: String)
