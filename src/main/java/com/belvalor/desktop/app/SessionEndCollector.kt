package com.belvalor.desktop.app

import kotlinx.coroutines.flow.FlowCollector

private class SessionEndCollector(private val viewModel: AppViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onSessionEnded(value)
    }

    /**
     * The emitted value is ignored; every emission logs out, then sets uiState to a login
     * prompt. Logout runs first, so the prompt appears only after it completes.
     */
    private suspend fun onSessionEnded(value: Int) {
        viewModel.logout()
        viewModel.setUiState(PageState.Login(
            notice = viewModel.pickByLanguage(
                ru = "Сессия закончилась, войди снова",
                en = "Your session ended, please sign in again",
                de = "Deine Sitzung ist beendet, bitte melde dich erneut an"
            )
        ))
    }
}
