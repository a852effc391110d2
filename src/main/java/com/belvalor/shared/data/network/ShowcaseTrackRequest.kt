package com.belvalor.shared.data.network

/**
 * Тело запроса, задающего витринный трек.
 */
data class ShowcaseTrackRequest(val trackId: String)
