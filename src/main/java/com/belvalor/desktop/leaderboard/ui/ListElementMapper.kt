/*
 * Acts as a function that turns a list index into the transformed element at that position.
 */
package com.belvalor.desktop.leaderboard.ui

class ListElementMapper<T, R>(private val transform: (T) -> R,
									  private val items: List<T>) : (Int) -> R {
	override fun invoke(index: Int): R = transform(items[index])
}
