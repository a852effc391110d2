/*
 * toNull ignores its argument and returns null for every input.
 */
package com.belvalor.desktop.ui.feed

internal object NullResultMapper {
    fun toNull(value: Any?): Any? {
        return null
    }
}
