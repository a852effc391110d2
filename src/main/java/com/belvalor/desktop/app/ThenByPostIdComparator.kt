/*
 * Wraps a comparator over post ids and breaks its ties by descending id.
 */
package com.belvalor.desktop.app

class ThenByPostIdComparator(
    private val comparator: Comparator<Long>,
) : Comparator<Long> {
    override fun compare(
        first: Long,
        second: Long,
    ): Int {
        // With PinnedPostComparator, two pinned ids 5 and 9 tie at 0, so the fallback places 9
        // before 5.
        val result = comparator.compare(first, second)
        return if (result != 0) {
            result
        } else {
            // Higher ids first.
            compareValues(second, first)
        }
    }
}
