/*
 * Works as a no-argument callback whose invoke delegates to openHashtag.
 */
package com.belvalor.desktop.ui.feed

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.shared.domain.model.Hashtag

/*
 * Navigates to the posts of the given hashtag.
 */
internal class OpenHashtagAction(private val controller: AppController, private val hashtag: Hashtag) : Function0<Unit> {
    fun openHashtag() {
        // Only the hashtag's name goes into the destination, not the whole Hashtag object.
        controller.navigate(AppDestination.HashtagPostsDestination(hashtag.name))
    }

    override fun invoke() {
        openHashtag()
    }
}
