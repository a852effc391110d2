/*
 * Singleton function that ignores its argument and always returns null.
 */
package com.belvalor.desktop.ui.stream

object NullConsumer : Function1<Any?, Nothing?> {
        override fun invoke(p1: Any?): Nothing? = null
    }
