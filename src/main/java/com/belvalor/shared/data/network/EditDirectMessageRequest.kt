/*
 * Carries only the new text for a direct message, with no default.
 */
package com.belvalor.shared.data.network

data class EditDirectMessageRequest(val text: String)
