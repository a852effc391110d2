/*
 * Runs a suspend block, and on any throwable calls onFailure and then passes postFeed.onError a
 * user-facing message built in the language from postFeed.languageProvider.
 */
package com.belvalor.desktop.app

import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope

internal class RunAndReportCommentError(
    private val block: suspend () -> Unit,
    private val onFailure: () -> Unit,
    private val postFeed: PostFeed,
) {
    /**
     * As a CoroutineScope extension operator, it is invoked with a scope as receiver, such as
     * inside a launch block.
     */
    suspend operator fun CoroutineScope.invoke() {
        try {
            block()
        } catch (throwable: Throwable) {
            onFailure()
            postFeed.onError(
                throwable.userFacingMessage(
                    postFeed.languageProvider(),
                ),
            )
        }
    }
}
