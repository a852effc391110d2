/*
 * Pairs a friend's UserProfile with a text string as one immutable value with structural equality.
 */
package com.belvalor.desktop.app

import com.belvalor.shared.domain.model.UserProfile

data class FriendStatus(val friend: UserProfile, val text: String)
