/*
 * Single-field request body carrying the name of a hashtag to create.
 */
package com.belvalor.shared.data.network

data class CreateHashtagRequest(val name: String)
