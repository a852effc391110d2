/*
 * Renders one hashtag row of a lazy list by picking the tag by index from the visible list and
 * ranking it by its place in the full list.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvalor.desktop.app.AppController
import com.belvalor.shared.domain.model.Hashtag

class HashtagItemContent(
    private val visibleTags: List<Hashtag>,
    private val rankedTags: List<Hashtag>,
    private val controller: AppController,
) {
    @Composable
    fun HashtagItem(scope: LazyItemScope, i: Int) {
        // Throws when i is outside visibleTags; a tag missing from rankedTags gets rank 0.
        val hashtag = visibleTags[i]
        // Rank is the 1-based position in the full tag list
        renderHashtag(hashtag, rankedTags.indexOf(hashtag) + 1, controller)
    }
}
