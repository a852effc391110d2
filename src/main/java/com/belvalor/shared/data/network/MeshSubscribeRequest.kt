package com.belvalor.shared.data.network

/** Subscribes a world's mesh to one [scope] ("topic") by its [id]. */
data class MeshSubscribeRequest(
    val scope: String,
    val id: String,
)
