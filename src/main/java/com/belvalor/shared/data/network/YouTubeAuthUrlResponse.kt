/*
 * Carries one url string, whose default lets it be built without arguments.
 */
package com.belvalor.shared.data.network

data class YouTubeAuthUrlResponse(val url: String = "")
