/*
 * Returns the item at an index after passing it through transform.
 */
package com.belvalor.desktop.ui.connect

class IndexedItemLookup(val transform: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    public override fun invoke(index: Int): Any? {
        return transform.invoke(items[index])
    }
}
