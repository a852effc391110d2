/*
 * Requests two-factor recovery for the given challenge through TwoFactorApi and passes the
 * response to handleResult. It also passes callbacks that clear busy, empty codeText, and set
 * errorText or infoText, with a null message turned into an empty string.
 */
package com.belvalor.desktop.ui.auth

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.AuthResponse
import com.belvalor.shared.data.network.TwoFactorApi
import com.belvalor.shared.domain.model.TwoFactorChallenge
import kotlinx.coroutines.CoroutineScope

private class TwoFactorRecoveryLambda(
    val api: TwoFactorApi,
    val challenge: TwoFactorChallenge,
    val onSuccess: (AuthResponse) -> Unit,
    val app: AppViewModel,
    val onError: (String?) -> Unit,
    val busy: MutableState<Boolean>,
    val errorText: MutableState<String>,
    val infoText: MutableState<String>,
    val codeText: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // api.requestRecovery runs before handleResult is entered, because Kotlin evaluates every
        // argument first.
        handleResult(
            onSuccess,
            app,
            onError,
            { busy.value = false },
            { codeText.value = "" },
            { errorText.value = it.orEmpty() },
            { infoText.value = it.orEmpty() },
            api.requestRecovery(challenge)
        )
    }
}
