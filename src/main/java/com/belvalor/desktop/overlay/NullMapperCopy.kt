/*
 * Function object whose invoke and toNull both ignore their argument and return null.
 */
package com.belvalor.desktop.overlay

object NullMapperCopy : (Any?) -> Nothing? {

    fun toNull(value: Any?): Nothing? {
        return null
    }

    override fun invoke(value: Any?): Nothing? {
        return toNull(value)
    }
}
