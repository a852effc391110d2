/*
 * Returns the recipient count and announcement id, each defaulting to zero when absent.
 */
package com.belvalor.shared.data.network

data class AnnouncementResponse(
    val recipients: Int = 0,
    val announcementId: Long = 0
)
