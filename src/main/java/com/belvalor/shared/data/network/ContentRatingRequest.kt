/*
 * Single-field request body that sends a rating as an integer stars value.
 */
package com.belvalor.shared.data.network

data class ContentRatingRequest(val stars: Int)
