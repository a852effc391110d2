/*
 * Wraps a comment comparator and breaks its ties by ascending comment id, for example pinned
 * status first and then id.
 */
package com.belvalor.desktop.app

import com.belvalor.shared.domain.model.PostComment

class ThenByCommentIdComparator(
    private val comparator: Comparator<PostComment>,
) : Comparator<PostComment> {
    override fun compare(
        first: PostComment,
        second: PostComment,
    ): Int {
        val result = comparator.compare(first, second)
        return if (result != 0) {
            result
        } else {
            // On a tie from the wrapped comparator, such as two unpinned comments with ids 7 and
            // 3, comment 3 sorts before comment 7.
            compareValues(first.id, second.id)
        }
    }
}
