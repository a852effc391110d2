package com.belvalor.desktop.ui.shop

// Always yields null for any item.
internal object DiscardFunction : (Any?) -> Nothing? {
    /**
     * Returns null whatever the argument, so it can stand in wherever a per-item function is
     * required but has nothing to supply.
     */
    override fun invoke(obj: Any?): Nothing? = null
}
