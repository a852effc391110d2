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
    private val storeState: AppController,
    private val scope: CoroutineScope,
) {
    private val appComponent: AppViewModel get() = storeState.container
    private val api: PickleApi get() = storeState.container.apiClient.api

    var selectedTab by mutableStateOf(ShopSection.Frames)
    var avatarFrameState by mutableStateOf(ShopFilter())
    var profileEffectState by mutableStateOf(ShopFilter())
    var avatarFrames by mutableStateOf<List<AvatarFrameDto>?>(null)
        private set
    var profileEffects by mutableStateOf<List<ProfileEffectDto>?>(null)
        private set
    var streamFrames by mutableStateOf<List<StreamFrameDto>?>(null)
        private set
    var giftInventory by mutableStateOf<GiftInventoryResponse?>(null)
        private set
    var lastError by mutableStateOf<String?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set

    /**
     * Returns null until the first load finishes, letting the UI tell "not loaded" from "empty".
     */
    fun getVisibleAvatarFrames(): List<AvatarFrameDto>? =
        avatarFrames?.let { ShopItemFilter.hideUnownedCollectibles(it, isAdmin()) }

    fun hasVisibleAvatarFrames(): Boolean =
        avatarFrames?.let { ShopItemFilter.hasOwnedCollectible(it, isAdmin()) } ?: false

    /**
     * Admin status is decided by an exact, case-sensitive match on the role string.
     */
    private fun isAdmin(): Boolean = storeState.user.role == "admin"

    fun refreshAll() {
        lastError = null
        // The four loads run independently; only the avatar frame load reports an error, the
        // others keep their previous value on failure.
        scope.launch {
            val avatarFramesResponse = runCatching { api.avatarFrames().requireData() }
                .getOrElse {
                    lastError = it.userFacingMessage(appComponent.language)
                    // On failure the frame list and badge count are left untouched, so a
                    // previously loaded list stays visible.
                    return@launch
                }
            avatarFrames = avatarFramesResponse.items
            storeState.setCoinBalance(avatarFramesResponse.balance)
        }
        scope.launch {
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
        if (isLoading) return
        isLoading = true
        // The busy flag is set before launching, so a second tap in the same frame is dropped
        // rather than queued.
        scope.launch {
            runCatching { block() }.onFailure {
                storeState.showToast(it.userFacingMessage(appComponent.language))
            }
            // Cleared after the catch, so a failed request still unlocks later actions; a failure
            // raised by showToast itself would leave the flag set.
            isLoading = false
        }
    }

    private suspend fun loadUserProfile() {
        storeState.onProfileLoaded(api.me().requireData().withSafeCollections())
    }

    fun purchaseAvatarFrame(frame: AvatarFrameDto) = runWithLoading {

        storeState.setCoinBalance(api.purchaseAvatarFrame(frame.id).requireData().balance)
        // Marks the bought frame as owned locally instead of reloading the list; a null list stays
        // null.
        avatarFrames = avatarFrames?.map {
            if (it.id != frame.id) it else it.copy(owned = true)
        }
        storeState.showToast(appComponent.pickByLanguage("Рамка куплена", "Frame bought", "Rahmen gekauft"))
    }

    fun equipAvatarFrame(dto: AvatarFrameDto) = runWithLoading {
        if (dto.equipped) {
            // The unequip and equip results are not checked with requireData, so only a thrown
            // error reaches the toast.
            api.unequipAvatarFrame()

        } else {
            api.equipAvatarFrame(dto.id)

        }
        // The profile is reloaded to pick up the new equipped state rather than patching the local
        // list.
        loadUserProfile()
    }

    fun purchaseProfileEffect(effect: ProfileEffectDto) = runWithLoading {

        storeState.setCoinBalance(api.purchaseProfileEffect(effect.id).requireData().balance)
        profileEffects = profileEffects?.map {
            if (it.id != effect.id) it else it.copy(owned = true)
        }
        storeState.showToast(appComponent.pickByLanguage("Эффект куплен", "Effect bought", "Effekt gekauft"))
    }

    fun equipProfileEffect(dto: ProfileEffectDto) = runWithLoading {
        if (dto.equipped) {
            api.unequipProfileEffect()

        } else {
            api.equipProfileEffect(dto.id)

        }
        loadUserProfile()
    }

    fun purchaseStreamFrame(frame: StreamFrameDto) = runWithLoading {
        // A missing id becomes an empty string and is still sent to the server.
        val id = frame.id.orEmpty()
        api.purchaseStreamFrame(id).requireData()
        // A bought stream frame is equipped straight away, then the list is refetched to reflect
        // both changes.
        api.equipStreamFrame(id).requireData()
        api.streamFrames().requireData().let {
            streamFrames = it.items ?: emptyList()
            // The badge count is only reset when the response carries a balance.
            it.balance?.let(storeState::resetBadgeCount)
        }
    }

    fun selectStreamFrame(dto: StreamFrameDto) = runWithLoading {
        api.equipStreamFrame(dto.id.orEmpty()).requireData()
        api.streamFrames().requireData().let {
            streamFrames = it.items ?: emptyList()
            it.balance?.let(storeState::resetBadgeCount)
        }
    }

    fun updateProfileText(s: String?) = runWithLoading {
    }
}
