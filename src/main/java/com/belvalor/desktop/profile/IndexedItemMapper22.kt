/*
 * Function from an index to transform applied to the item at that position in items.
 */
package com.belvalor.desktop.profile

class IndexedItemMapper22 : (Int) -> Any? {
    /**
     * An index outside items throws before transform runs.
     */
    override fun invoke(arg: Int): Any? = transform(items[arg])

    private val items: List<Any?>
    private val transform: (Any?) -> Any?

    constructor(transform: (Any?) -> Any?, items: List<Any?>) {
        this.transform = transform
        this.items = items
    }

}
