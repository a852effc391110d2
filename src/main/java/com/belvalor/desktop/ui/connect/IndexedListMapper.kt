package com.belvalor.desktop.ui.connect

// Applies [block] to the item at the given index of [list].
class IndexedListMapper(
    private val block: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException unless index is in 0 until list.size.
     */
    fun mapAt(index: Int): Any? = block.invoke(list[index])

    override fun invoke(index: Int): Any? = mapAt(index)
}
