/*
 * Callable as a function from index to transform(items[index]); an index outside items throws.
 */
package com.belvalor.desktop.leaderboard.ui

class ListIndexMapper<T, R>(
	private val transform: (T) -> R,
	private val items: List<T>
) : (Int) -> R {
	override fun invoke(index: Int): R {
		return transform(items[index])
	}
}
