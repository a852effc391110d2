/*
 * Shared stateless function returning null for any input, null included.
 */
package com.belvalor.desktop.ui.stream

object NullProvider : Function1<Any?, Nothing?> {
        override fun invoke(p1: Any?): Nothing? = null
    }
