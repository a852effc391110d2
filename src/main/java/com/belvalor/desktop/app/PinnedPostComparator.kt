package com.belvalor.desktop.app

// Pinned posts sort first; ids of unknown posts count as unpinned.
class PinnedPostComparator(
    private val postFeed: PostFeed,
) : Comparator<Long> {
    override fun compare(
        first: Long,
        second: Long,
    ): Int {
        // Arguments are swapped so pinned ids sort before unpinned ones.
        val secondPinned = postFeed.posts[second]?.pinned ?: false
        val firstPinned = postFeed.posts[first]?.pinned ?: false
        return compareValues(secondPinned, firstPinned)
    }
}
