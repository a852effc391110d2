/*
 * Switches the profile from the Info tab to Posts when showPosts is set; any other tab stays
 * unchanged.
 */
package com.belvalor.desktop.profile

import com.belvalor.desktop.app.MainTab
import com.belvalor.desktop.app.ProfileViewModel
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.switchToPostsTab(showPosts: Boolean, profile: ProfileViewModel) {
    if (showPosts && profile.tab == MainTab.Info) {
        profile.tab = MainTab.Posts
    }
}
