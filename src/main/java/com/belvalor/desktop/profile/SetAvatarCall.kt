/*
 * Sends the given avatar string to the API in one suspending request and returns the updated
 * profile.
 */
package com.belvalor.desktop.profile

import com.belvalor.shared.data.network.AvatarRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.domain.model.UserProfile

/** Устанавливает аватар профиля через API и возвращает обновлённый профиль. */
internal class SetAvatarCall(private val api: PickleApi, private val avatar: String) {
    /**
     * Suspends until setAvatar completes, then requireData unwraps the response into the profile.
     */
    suspend fun execute(onProgress: (Float) -> Unit): UserProfile =
        api.setAvatar(AvatarRequest(avatar)).requireData()
}
