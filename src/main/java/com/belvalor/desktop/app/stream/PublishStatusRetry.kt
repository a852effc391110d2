package com.belvalor.desktop.app.stream

import kotlinx.coroutines.delay

// Reports a publish start or end to the backend, trying twice with a growing delay.
private class PublishStatusRetry(
    private val owner: StreamViewModel,
    private val streamId: Long,
    private val started: Boolean,
) {
    /**
     * Stops as soon as one check succeeds; after two failures it gives up silently, having waited
     * 700 ms then 1400 ms.
     */
    suspend operator fun invoke() {
        val path = if (started) "app-publish-started" else "app-publish-ended"
        repeat(2) { attempt ->
            if (owner.host.container.apiClient.checkEndpoint("api/v1/streams/$streamId/$path")) return
            delay(700L * (attempt + 1))
        }
    }
}
