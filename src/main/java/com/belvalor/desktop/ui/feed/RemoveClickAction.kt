/*
 * Click handler with no arguments that navigates to the profile destination of
 * friendStatus.friend's userId.
 */
package com.belvalor.desktop.ui.feed

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.app.FriendStatus

internal class RemoveClickAction(
    val controller: AppController,
    val friendStatus: FriendStatus,
) : Function0<kotlin.Unit> {
    override operator fun invoke() {
        controller.navigate(AppDestination.ProfileDestination(friendStatus.friend.userId))
    }
}
