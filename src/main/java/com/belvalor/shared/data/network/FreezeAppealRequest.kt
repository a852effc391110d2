/*
 * Holds the text of a freeze appeal as one required string.
 */
package com.belvalor.shared.data.network

data class FreezeAppealRequest(val text: String)
