package com.belvalor.desktop.profile

// Default per-item content type: every item yields none.
object NullKeyFunction : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so all items count as one kind.
     */
    override fun invoke(item: Any?): Nothing? = null
}
