/*
 * Holds Compose-observable leaderboard state for the selected username and loads boards and
 * per-user details through the API on the given coroutine scope. selectUser switches the user,
 * clears the search, shows any cached board at once, then refreshes it through loadBoard. Boards
 * are cached per username, but a result only updates the visible state if its username is still
 * selected when the request finishes.
 */
package com.belvalor.desktop.app.f

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.AppController
import com.belvalor.shared.data.network.LeaderboardBoard
import com.belvalor.shared.data.network.LeaderboardDetail
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LeaderboardViewModel(
    private val appController: AppController,
    private val scope: CoroutineScope,
) {
    private val container get() = appController.container
    private val api: PickleApi get() = appController.container.apiClient.api
    var username by mutableStateOf("streamer")
        private set
    var searchText by mutableStateOf("")
    var board by mutableStateOf<LeaderboardBoard?>(null)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var detail by mutableStateOf<LeaderboardDetail?>(null)

    // Кэш загруженных досок по ключу; записи не вытесняются.
    private val boardCache = HashMap<String, LeaderboardBoard>()

    fun selectUser(value: String) {
        username = value
        searchText = ""
        // Сразу показываем закешированную доску, если она есть.
        board = boardCache[value]
        loadBoard()
    }

    fun loadBoard() {
        // Captured before launching, so a late response for an earlier user is still cached but
        // never overwrites the current board or error.
        val target = username
        scope.launch {
            runCatching { api.leaderboard(target).requireData() }
                .onSuccess {
                    boardCache[target] = it
                    if (username == target) {
                        board = it
                        errorMessage = null
                    }
                }
                .onFailure {
                    if (username == target) errorMessage = it.userFacingMessage(container.language)
                }
        }
    }

    fun loadDetail(userId: String) {
        scope.launch {
            runCatching { api.leaderboardDetail(username, userId).requireData() }
                .onSuccess { detail = it }
                .onFailure { appController.showToast(it.userFacingMessage(container.language)) }
        }
    }
}
