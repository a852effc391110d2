package com.belvalor.desktop.profile

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.ProfileEffectDto
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for one profile effect; useDefault sends null in place of the effect id.
 */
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
    /**
     * Passes the effect id, or null for the default, to saveEffect along with onDone and the
     * status state.
     */
    fun applyEffect() {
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
