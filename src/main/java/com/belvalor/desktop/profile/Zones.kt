/*
 * Immutable layout of string keys across three zones; each change returns a new Zones.
 */
package com.belvalor.desktop.profile

data class Zones(
    val top: List<String>,
    val left: List<String>,
    val right: List<String>
) {

    fun getAllItems(): List<String> = top + left + right

    /**
     * For each list, minus drops only the first occurrence of key.
     */
    fun withoutItem(key: String): Zones {
        return Zones(
            top - key,
            left - key,
            right - key
        )
    }

    // Moves key into zone (0 = top, 1 = left, 2 = right) at index, clamped to that zone's size.
    fun withItemAt(zone: Int, index: Int, key: String): Zones {
        // Removing the key first means a move within its own zone doesn't leave a duplicate
        // behind.
        val cleaned = withoutItem(key)
        val lists = listOf(
            cleaned.top.toMutableList(),
            cleaned.left.toMutableList(),
            cleaned.right.toMutableList()
        )
        // An index past the end appends: for example, index 9 in a zone of size 2 inserts at 2. A
        // zone outside 0..2 throws.
        lists[zone].add(index.coerceIn(0, lists[zone].size), key)
        return Zones(lists[0], lists[1], lists[2])
    }
}
