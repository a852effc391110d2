package com.belvalor.shared.domain.model

data class Hashtag(
	val name: String,
	val ownerUserId: String,
	val uses: Int = 0,
	/** Whether the user is subscribed to this hashtag. */
	val subscribed: Boolean = false,
	/** Public identity of the owner; null when not known. */
	val ownerDisplayName: String? = null,
	val ownerUsername: String? = null,
) {
	/**
	 * Display form with a leading hash; name itself is stored without it, so "kotlin" shows as
	 * "#kotlin".
	 */
	val tag: String get() = "#$name"
}
