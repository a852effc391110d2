/*
 * Maps a call's end reason string to a notice in the user's language, or to null when the call
 * ended normally and there is nothing to show.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.AppController

object CallUi {
    /** The notice for a call that ended with [reason]; null for a normal end. */
    fun callEndMessage(controller: AppController, reason: String): String? {
        val app = controller.container
        // Matching is exact. An empty reason and "ended" give null, and the four no-answer codes
        // share one message. Any other string, including a differently cased one like "Busy",
        // falls to the generic failure text.
        return when (reason) {
            "", "ended" -> null
            "declined" -> app.pickByLanguage("Звонок отклонён", "Call declined", "Anruf abgelehnt")
            "busy" -> app.pickByLanguage("Собеседник занят", "The user is busy", "Der Nutzer ist besetzt")
            "missed", "unanswered", "no_answer", "timeout" ->
                app.pickByLanguage("Нет ответа", "No answer", "Keine Antwort")
            else -> app.pickByLanguage("Не удалось позвонить", "The call failed", "Der Anruf ist fehlgeschlagen")
        }
    }
}
