/*
 * Holds one game name as a required string for an activity request.
 */
package com.belvalor.shared.data.network

data class GameActivityRequest(val game: String)
