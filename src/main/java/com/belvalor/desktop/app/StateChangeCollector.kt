/*
 * Collects Boolean emissions and makes the view model fetch the freeze status again on each true
 * value.
 */
package com.belvalor.desktop.app

import kotlinx.coroutines.flow.FlowCollector

private class StateChangeCollector(private val viewModel: AppViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        onStateChanged(value)
    }

    /**
     * Awaited inside emit, so the flow does not deliver the next value until the fetch returns.
     */
    private suspend fun onStateChanged(value: Boolean) {
        if (value) viewModel.fetchFreezeStatus()
    }
}
