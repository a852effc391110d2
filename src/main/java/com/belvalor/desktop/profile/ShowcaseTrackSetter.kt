/*
 * Asks the API to show the given track on the profile showcase, sending only the track's id, and
 * returns the updated showcase from requireData.
 */
package com.belvalor.desktop.profile

import com.belvalor.shared.data.network.MusicTrack
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.ProfileShowcase
import com.belvalor.shared.data.network.ShowcaseTrackRequest
import com.belvalor.shared.data.network.requireData

internal class ShowcaseTrackSetter(private val api: PickleApi, private val track: MusicTrack) {
    suspend fun execute(): ProfileShowcase = api.setShowcaseTrack(ShowcaseTrackRequest(track.id)).requireData()
}
