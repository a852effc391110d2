/*
 * Maps a position to transform(items[index]), and an out-of-range index throws.
 */
package com.belvalor.desktop.ui.connect

class IndexedItemMapper(private val transform: (Any?) -> Any?,
    private val items: List<Any?>) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? {
        return (transform)((items)[index])
    }

}
