/*
 * Carries the badge string to show, and its value is not validated here.
 */
package com.belvalor.shared.data.network

data class SetShownBadgeRequest(val badge: String)
