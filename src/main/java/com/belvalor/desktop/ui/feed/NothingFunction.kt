/*
 * Function object that maps any item to null, through returnNull.
 */
package com.belvalor.desktop.ui.feed

object NothingFunction : (Any) -> Any? {

    fun returnNull(item: Any): Any? {
        return null
    }

    override fun invoke(item: Any): Any? {
        return returnNull(item)
    }
}
