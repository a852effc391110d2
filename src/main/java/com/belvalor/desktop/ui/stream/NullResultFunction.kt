/*
 * Ignores whatever it receives and yields null, with one instance for all callers.
 */
package com.belvalor.desktop.ui.stream

object NullResultFunction : Function1<Any?, Nothing?> {
        override fun invoke(p1: Any?): Nothing? = null
    }
