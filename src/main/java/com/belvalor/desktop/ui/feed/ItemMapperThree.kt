/*
 * Function turning a list index into the transformed item at that index.
 */
package com.belvalor.desktop.ui.feed

class ItemMapperThree(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = transform(items[i])
}
