package com.belvalor.desktop.ui.auth

/** Default content type for lazy list items: always `null`. */
object NoOpFunction : (Any?) -> Nothing? {
    /**
     * Returning null means every item shares one content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
