/*
 * Callback that runs onDone first and then navigates the controller to the profile screen for this
 * profile's userId.
 */
package com.belvalor.desktop.profile

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.shared.domain.model.UserProfile

internal class ProfileConfirmAction(
    private val onDone: () -> Unit,
    private val controller: AppController,
    private val profile: UserProfile,
) : () -> Unit {
    override fun invoke() {
        onDone()
        controller.navigate(AppDestination.ProfileDestination(profile.userId))
    }
}
