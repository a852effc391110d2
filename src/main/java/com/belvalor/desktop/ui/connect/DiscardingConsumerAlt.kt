package com.belvalor.desktop.ui.connect

// Maps every item to null.
object DiscardingConsumerAlt : (Any?) -> Nothing? {
    /**
     * Ignores the item and always returns null.
     */
    public override fun invoke(item: Any?): Nothing? {
        return null
    }
}
