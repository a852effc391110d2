/*
 * Supplies a function that ignores its argument and always returns null.
 */
package com.belvalor.desktop.ui.feed

object NullResultFunction : (Any?) -> Nothing? {
	override fun invoke(unused: Any?): Nothing? = null
}
