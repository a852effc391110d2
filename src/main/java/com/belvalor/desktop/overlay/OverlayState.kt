/*
 * Keeps the overlay's visibility, chat-open flag and mode in Compose state, so composables that
 * read them recompose when they change. handleEvent opens a chat through the AppController and
 * shows the overlay in Chat mode. toggleVisible and hide only change visibility, except that
 * showing through toggleVisible also resets the flag and mode.
 */
package com.belvalor.desktop.overlay

import androidx.compose.runtime.mutableStateOf
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.ChatTarget
import com.belvalor.desktop.app.chat.CommunityChatViewModel

class OverlayState(private val chatService: AppController) {
    private val visible = mutableStateOf(false)
    private val chatOpen = mutableStateOf(false)
    private val modeState = mutableStateOf(OverlayMode.World)

    enum class OverlayMode {
        World,
        Call,
        Chat
    }

    fun isVisible(): Boolean {
        return visible.value
    }

    private fun setVisible(value: Boolean) {
        visible.value = value
    }

    val isChatOpen: Boolean
        get() = chatOpen.value

    fun setChatOpen(value: Boolean) {
        chatOpen.value = value
    }

    val mode: OverlayMode
        get() = modeState.value

    fun setMode(value: OverlayMode) {
        modeState.value = value
    }

    /**
     * topicId is used only for group targets, and only if the active chat after open is a
     * CommunityChatViewModel. A null topicId is still passed to selectTopic.
     */
    fun handleEvent(target: ChatTarget, topicId: Long? = null) {
        chatService.chat.open(target)
        if (target is ChatTarget.Group) {
            val active = chatService.chat.activeChat
            val community = active as? CommunityChatViewModel
            community?.selectTopic(topicId)
        }
        setVisible(true)
        // Clears chatOpen even if it was true, so each event leaves the flag false.
        setChatOpen(false)
        setMode(OverlayMode.Chat)
    }

    /**
     * Hiding keeps the current mode; showing resets it, picking Call only when no world session
     * runs and a voice session is up.
     */
    fun toggleVisible() {
        setVisible(!isVisible())
        // isVisible is read after the flip, so this branch runs only when the overlay was hidden
        // before the call.
        if (isVisible()) {
            setChatOpen(false)
            setMode(
                if (
                    chatService.sessionManager.activeSession == null &&
                    chatService.call.state.hasSession
                ) {
                    OverlayMode.Call
                } else {
                    OverlayMode.World
                }
            )
        }
    }

    fun hide() {
        setVisible(false)
    }
}
