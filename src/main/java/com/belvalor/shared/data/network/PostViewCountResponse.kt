/*
 * Holds a post's view count, which defaults to zero.
 */
package com.belvalor.shared.data.network

data class PostViewCountResponse(val views: Int = 0)
