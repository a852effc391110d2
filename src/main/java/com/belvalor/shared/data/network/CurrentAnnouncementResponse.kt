/*
 * Wraps one announcement, which stays null unless a value is supplied.
 */
package com.belvalor.shared.data.network

data class CurrentAnnouncementResponse(
    val announcement: AnnouncementDto? = null
)
