/*
 * Supplies a function that ignores its argument and always returns null.
 */
package com.belvalor.desktop.ui.connect

object NullMapper {
    fun returnNull(any: Any) = null
}
