package com.belvalor.desktop.profile

import com.belvalor.shared.domain.model.DesktopColumns

/**
 * Given the [sectionOrder] and the user's [DesktopColumns], returns the
 * three-zone bucket the grid renders.
 *
 * Behavior contract:
 * - [DesktopColumns] == null  → About (if present) stays top; the rest
 *   distribute left/right by index parity.
 * - [DesktopColumns] != null → each zone is `columns.X` filtered to ids
 *   that are in [sectionOrder] AND not already placed in an earlier
 *   zone (dedupe). Any id in [sectionOrder] that does NOT appear in
 *   any zone is auto-appended to whichever side column is shorter.
 */
internal object ColumnLayoutResolver {

    fun split(sectionOrder: List<String>, columns: DesktopColumns?): Zones {
        if (columns == null) {
            // Without saved columns, the sections other than "about" alternate left, right, left
            // in order.
            val nonPinned = sectionOrder - "about"
            val top = if ("about" in sectionOrder) listOf("about") else emptyList()
            val left = nonPinned.filterIndexed { i, _ -> i % 2 == 0 }
            val right = nonPinned.filterIndexed { i, _ -> i % 2 == 1 }
            return Zones(top = top, left = left, right = right)
        }
        // Ids missing from sectionOrder are dropped, and an id may land only in the first zone
        // listing it.
        val top = (columns.top ?: emptyList()).filter { it in sectionOrder }.distinct()
        val left = (columns.left ?: emptyList()).filter { it in sectionOrder && it !in top }.distinct().toMutableList()
        val right = (columns.right ?: emptyList())
            .filter { it in sectionOrder && it !in top && it !in left }
            .distinct()
            .toMutableList()
        val placed = (top + left + right).toSet()
        // Sections not listed in any zone are appended in sectionOrder, each to the shorter side,
        // with ties going left.
        for (id in sectionOrder) {
            if (id !in placed) {
                if (left.size <= right.size) left.add(id) else right.add(id)
            }
        }
        return Zones(top = top, left = left, right = right)
    }
}
