/*
 * Holds the shop screen's Compose-observable state and runs its network calls through the API
 * reached from the controller's container. refreshAll starts four independent coroutines to fill
 * the lists, and only the avatar-frame load reports an error or updates the coin balance.
 * Purchases and equips go through runWithLoading, so one action runs at a time and any failure
 * becomes a toast. After a purchase, frame and effect lists are patched locally, while stream
 * frames are fetched again.
 */
package com.belvalor.desktop.app.shop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.avatarframes.StreamFrameDto
import com.belvalor.shared.data.network.AvatarFrameDto
import com.belvalor.shared.data.network.GiftInventoryResponse
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.ProfileEffectDto
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.withSafeCollections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StoreViewModel(
    internal val storeState: AppController,
    private val scope: CoroutineScope,
) {
    /**
     * Both getters are evaluated on each access, so they always follow the controller's current
     * container.
     */
    internal val appComponent: AppViewModel get() = storeState.container
    internal val api: PickleApi get() = storeState.container.apiClient.api

    var selectedTab by mutableStateOf(ShopSection.Frames)
    var avatarFrameState by mutableStateOf(ShopFilter())
    var profileEffectState by mutableStateOf(ShopFilter())
    /**
     * A null list means it has not loaded yet, which is not the same as an empty list.
     */
    var avatarFrames by mutableStateOf<List<AvatarFrameDto>?>(null)
        internal set
    var profileEffects by mutableStateOf<List<ProfileEffectDto>?>(null)
        internal set
    var streamFrames by mutableStateOf<List<StreamFrameDto>?>(null)
        internal set
    var giftInventory by mutableStateOf<GiftInventoryResponse?>(null)
        internal set
    var lastError by mutableStateOf<String?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set

    /**
     * Returns null until avatar frames have loaded, and passes the admin flag to the filter.
     */
    fun getVisibleAvatarFrames(): List<AvatarFrameDto>? =
        avatarFrames?.let { ShopItemFilter.hideUnownedCollectibles(it, isAdmin()) }

    fun hasVisibleAvatarFrames(): Boolean =
        avatarFrames?.let { ShopItemFilter.hasOwnedCollectible(it, isAdmin()) } ?: false

    /**
     * This is an exact, case-sensitive match on the role string.
     */
    private fun isAdmin(): Boolean = storeState.user.role == "admin"

    fun refreshAll() {
        // The error is cleared before loading starts, so a message from an earlier refresh goes
        // away even if nothing fails this time.
        lastError = null
        scope.launch {
            val avatarFramesResponse = runCatching { api.avatarFrames().requireData() }
                .getOrElse {
                    lastError = it.userFacingMessage(appComponent.language)
                    // This leaves only this coroutine, so frames and balance keep their old values
                    // and the other three loads run on.
                    return@launch
                }
            avatarFrames = avatarFramesResponse.items
            storeState.setCoinBalance(avatarFramesResponse.balance)
        }
        scope.launch {
            // Failures here are ignored, and the previous list stays as it was.
            runCatching { api.profileEffects().requireData() }
                .onSuccess { profileEffects = it.items }
        }
        scope.launch {
            runCatching { api.streamFrames().requireData() }
                .onSuccess { streamFrames = it.items ?: emptyList() }
        }
        scope.launch {
            runCatching { api.myGiftInventory().requireData() }
                .onSuccess { giftInventory = it }
        }
    }

    // Runs the block unless another one is still running; a failure is shown as a toast.
    private fun runWithLoading(block: suspend () -> Unit) {
        // A call made while another action is pending is dropped, not queued.
        if (isLoading) return
        isLoading = true
        scope.launch {
            runCatching { block() }.onFailure {
                storeState.showToast(it.userFacingMessage(appComponent.language))
            }
            // This runs after both success and failure, so the gate always reopens.
            isLoading = false
        }
    }

    internal suspend fun loadUserProfile() {
        storeState.onProfileLoaded(api.me().requireData().withSafeCollections())
    }

    fun purchaseAvatarFrame(frame: AvatarFrameDto) = runWithLoading {

        // If the purchase throws, the balance, list and toast are all left unchanged.
        storeState.setCoinBalance(api.purchaseAvatarFrame(frame.id).requireData().balance)
        // Only the matching id is copied with owned set; every other item keeps its instance.
        avatarFrames = avatarFrames?.map {
            if (it.id != frame.id) it else it.copy(owned = true)
        }
        storeState.showToast(appComponent.pickByLanguage("Рамка куплена", "Frame bought", "Rahmen gekauft"))
    }

    fun equipAvatarFrame(dto: AvatarFrameDto) = runWithLoading { equipAvatarFrameJob(dto, this) }

    fun purchaseProfileEffect(effect: ProfileEffectDto) = runWithLoading {

        storeState.setCoinBalance(api.purchaseProfileEffect(effect.id).requireData().balance)
        profileEffects = profileEffects?.map {
            if (it.id != effect.id) it else it.copy(owned = true)
        }
        storeState.showToast(appComponent.pickByLanguage("Эффект куплен", "Effect bought", "Effekt gekauft"))
    }

    fun equipProfileEffect(dto: ProfileEffectDto) = runWithLoading {
        equipProfileEffectJob(dto, this)
        // Runs only after the equip returns, so the stored profile is refreshed to include the new
        // effect.
        loadUserProfile()
    }

    fun purchaseStreamFrame(frame: StreamFrameDto) = runWithLoading {
        val id = frame.id.orEmpty()
        // Purchase comes before equip, and a failed purchase skips the rest; the list is then
        // fetched again, and the balance changes only when the response carries one.
        api.purchaseStreamFrame(id).requireData()
        api.equipStreamFrame(id).requireData()
        api.streamFrames().requireData().let {
            streamFrames = it.items ?: emptyList()
            it.balance?.let(storeState::setCoinBalance)
        }
    }

    // Toggles: an equipped frame is taken off, any other is put on.
    fun selectStreamFrame(dto: StreamFrameDto) = runWithLoading { equipStreamFrameJob(dto, this) }

    fun cashOutGifts(code: String?) = runWithLoading { cashOutGiftsJob(this, code) }

    fun updateProfileText(s: String?) = runWithLoading {
    }
}
