/*
 * Carries one status text string, and its length and content are not checked here.
 */
package com.belvalor.shared.data.network

data class SetStatusRequest(val text: String)
