package com.belvalor.desktop.ui.feed

// Maps an item index to the selector's result for the item at that index.
class LazyItemKeyLookup(
	private val keySelector: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	/**
	 * Throws IndexOutOfBoundsException if index is outside items.
	 */
	override fun invoke(index: Int): Any? = keySelector(items[index])
}
