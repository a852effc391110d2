package com.belvalor.desktop.leaderboard.ui

/**
 * Maps any element to null.
 */
object NullResultFunction : (Any?) -> Nothing? {
	/**
	 * Returns null for every input, including null, so callers get a constant key or type.
	 */
	override fun invoke(value: Any?): Nothing? {
		return null
	}
}
