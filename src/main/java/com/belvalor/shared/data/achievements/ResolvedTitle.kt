package com.belvalor.shared.data.achievements

/**
 * Display text and rarity of a title resolved against the title catalog.
 */
data class ResolvedTitle(val text: String, val rarity: String)
