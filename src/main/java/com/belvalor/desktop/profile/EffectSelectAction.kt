/*
 * Turns a choice of profile effect into an equip or unequip request, launched on the given scope
 * through saveEffect. Success stores the server's equipped id in statusState, clears messageState
 * and then calls onDone. Failure puts a localized message into messageState and does not call
 * onDone.
 */
package com.belvalor.desktop.profile

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.ProfileEffectDto
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EffectSelectAction(
    private val useDefault: Boolean,
    private val effect: ProfileEffectDto,
    private val scope: CoroutineScope,
    private val messageState: MutableState<String>,
    private val api: PickleApi,
    private val onDone: () -> Unit,
    private val statusState: MutableState<String>,
    private val viewModel: AppViewModel,
) : () -> Unit {
    fun applyEffect() {
        // With useDefault set, effect.id is not used and null selects the unequip request.
        saveEffect(
            scope = scope,
            messageState = messageState,
            api = api,
            onDone = onDone,
            statusState = statusState,
            viewModel = viewModel,
            value = if (useDefault) null else effect.id,
        )
    }

    override fun invoke() = applyEffect()
}

/** Wears the effect [value], or takes the worn one off for null; the server's answer becomes the selection. */
internal fun saveEffect(
    scope: CoroutineScope,
    messageState: MutableState<String>,
    api: PickleApi,
    onDone: () -> Unit,
    statusState: MutableState<String>,
    viewModel: AppViewModel,
    value: String?,
) {
    scope.launch {
        runCatching { if (value == null) api.unequipProfileEffect().requireData() else api.equipProfileEffect(value).requireData() }
            .onSuccess {
                // Uses the id the server reports rather than value, so the state matches what was
                // actually equipped.
                statusState.value = it.equippedEffectId
                messageState.value = ""
                // Runs last, after both states are set, so the caller already sees the new
                // selection.
                onDone()
            }
            .onFailure { messageState.value = it.userFacingMessage(viewModel.language) }
    }
}
