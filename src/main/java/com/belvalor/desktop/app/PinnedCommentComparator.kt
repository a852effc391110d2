package com.belvalor.desktop.app

import com.belvalor.shared.domain.model.PostComment

// Pinned comments sort before unpinned ones.
class PinnedCommentComparator : Comparator<PostComment> {
    /**
     * Arguments are swapped so true sorts before false; comments with equal pinned state compare
     * as 0.
     */
    override fun compare(
        first: PostComment,
        second: PostComment,
    ): Int = compareValues(second.pinned, first.pinned)
}
