/*
 * Carries a single url string, empty by default when none is given.
 */
package com.belvalor.shared.data.network

data class ContentClickResponse(val url: String = "")
