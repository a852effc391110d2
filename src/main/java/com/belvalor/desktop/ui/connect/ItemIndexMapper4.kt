/*
 * Maps a list index to the key function's result for that item; bad indices throw.
 */
package com.belvalor.desktop.ui.connect

internal class ItemIndexMapper4<T, K>(
    private val key: (T) -> K,
    private val items: List<T>,
) : (Int) -> K? {
    public override fun invoke(index: Int): K? {
        val item = items[index]
        return key.invoke(item)
    }
}
