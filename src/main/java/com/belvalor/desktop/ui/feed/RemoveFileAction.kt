/*
 * Action that drops the first entry equal to one file from a state-held file list.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.runtime.MutableState
import java.io.File

internal class RemoveFileAction(
    private val file: File,
    private val state: MutableState<List<File>>,
) : () -> Unit {
    override fun invoke() {
        state.value = state.value - file
    }
}
