/*
 * Holds one badge string, and the constructor default applies when no badge is supplied.
 */
package com.belvalor.shared.data.network

data class SetShownBadgeResponse(val badge: String = "")
