/*
 * Wraps AppUpdater as a callable job; invoking it suspends until the update check completes.
 */
package com.belvalor.desktop.app.sync

import com.belvalor.desktop.app.update.AppUpdater
import kotlinx.coroutines.CoroutineScope

class UpdateCheckJob(private val updater: AppUpdater) {
    suspend operator fun invoke(scope: CoroutineScope) {
        updater.checkForUpdate()
    }
}
