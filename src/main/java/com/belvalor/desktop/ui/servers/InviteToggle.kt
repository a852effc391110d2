/*
 * Handles a Boolean toggle for one friend by replacing the selected-id set with a new set that has
 * the friend's user id added or removed.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.runtime.MutableState
import com.belvalor.shared.domain.model.UserProfile

class InviteToggle(
    private val profile: UserProfile,
    private val invitedFriends: MutableState<Set<String>>,
    private val selectedFriends: MutableState<Set<String>>
) : (Boolean) -> Unit {

    override fun invoke(p1: Boolean) {
        onToggle(p1)
    }

    fun onToggle(checked: Boolean) {
        // Friends who were already invited cannot be selected or deselected.
        if (!invitedFriends.value.contains(profile.userId)) {
            val current = selectedFriends.value
            // Set plus and minus build a new set, and assigning it to the state is what reaches
            // its readers. Adding an id that is already there, or removing one that is absent,
            // gives an equal set.
            val updated = if (checked) current + profile.userId else current - profile.userId
            selectedFriends.value = updated
        }
    }
}
