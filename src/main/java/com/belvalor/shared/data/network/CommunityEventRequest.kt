/*
 * Event fields to send; title, description, startsAt and place have no defaults.
 */
package com.belvalor.shared.data.network

data class CommunityEventRequest(
    val title: String,
    val description: String,
    val coverMediaId: String? = null,
    val removeCover: Boolean = false,
    val startsAt: String,
    val place: CommunityPlace,
)
