/*
 * Records the address a message went to; expiresAt stays null unless given.
 */
package com.belvalor.shared.data.network

data class EmailChangeSent(val sentTo: String = "", val expiresAt: String? = null)
