package com.belvalor.desktop.ui.feed

// Maps an item index to the selector's result for the item at that index.
class LazyItemTypeLookup(
	private val typeSelector: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	/**
	 * Throws IndexOutOfBoundsException if index is outside items.
	 */
	override fun invoke(index: Int): Any? = typeSelector(items[index])
}
