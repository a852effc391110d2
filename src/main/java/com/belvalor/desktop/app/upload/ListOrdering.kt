package com.belvalor.desktop.app.upload

import com.belvalor.shared.data.network.SocialPlatform

object ListOrdering {
    fun orderedNonBlankValues(
        values: Map<String, String>,
        defaultOrder: List<String>?,
    ): List<String> = SocialPlatform.ordered(defaultOrder).filter { values[it].orEmpty().isNotBlank() }

    /**
     * Перемещает элемент со слота [fromSlot] на слот [toSlot]. Если какой-либо индекс вне
     * списка или индексы совпадают, возвращает исходный список.
     */
    fun moveItem(list: List<String>, fromSlot: Int, toSlot: Int): List<String> {
        if (fromSlot !in list.indices || toSlot !in list.indices || fromSlot == toSlot) return list
        // Removing first shifts later items left, so toSlot is the final index: [a, b, c] moving 0
        // to 2 gives [b, c, a].
        return list.toMutableList().apply { add(toSlot, removeAt(fromSlot)) }
    }

    fun appendMissing(order: List<String>, defaults: List<String>?): List<String> {
        // Missing keys keep the order of defaults and skip anything already present in order.
        val missing = SocialPlatform.ordered(defaults).filterNot(order::contains)
        // The combined list goes through ordered again rather than being returned as built.
        return SocialPlatform.ordered(order + missing)
    }
}
