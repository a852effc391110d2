package com.belvalor.desktop.ui.servers

// Content type used for every item: always null.
object NullVoidFunction : Function1<Any?, Nothing?> {
    fun returnNull(it: Any?): Nothing? {
        return null
    }

    /**
     * Ignores its argument; every item shares one null content type.
     */
    override fun invoke(p1: Any?): Nothing? {
        return returnNull(p1)
    }
}
