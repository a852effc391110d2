/*
 * Hashtag sort orders, each mapped to its apiValue string; Popular maps to "top", not to its own
 * name.
 */
package com.belvalor.shared.domain.model

enum class HashtagSort(val apiValue: String) {
	Popular("top"),
	Newest("newest"),
	Alphabetical("alphabetical"),
}
