/*
 * Switches the profile showcase to mode "steam" through the API and returns the showcase that
 * requireData takes from the response.
 */
package com.belvalor.desktop.profile

import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.ProfileShowcase
import com.belvalor.shared.data.network.ShowcaseModeRequest
import com.belvalor.shared.data.network.requireData

internal class SteamShowcaseModeSetter(private val api: PickleApi) {
  suspend fun execute(): ProfileShowcase = api.setShowcaseMode(ShowcaseModeRequest("steam")).requireData()
}
