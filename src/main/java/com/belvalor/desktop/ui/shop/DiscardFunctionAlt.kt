package com.belvalor.desktop.ui.shop

// Always yields null for any item.
internal object DiscardFunctionAlt : (Any?) -> Nothing? {
    /**
     * Returns null whatever the argument it receives.
     */
    override fun invoke(obj: Any?): Nothing? = null
}
