/*
 * Turns any Throwable into a one-line message in Russian, English or German for showing to the
 * user. Server error codes are checked first, then transport and HTTP failures, and finally the
 * server's own text or a generic fallback. Every branch picks its wording through ru. The optional
 * action label becomes a prefix, or stands alone when nothing more specific is known.
 */
package com.belvalor.shared.data.network

import com.belvalor.shared.data.settings.AppLanguage
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

fun Throwable.userFacingMessage(lang: AppLanguage, action: String? = null): String {
    serverErrorCode()?.let { code ->
        if (code == "slow_mode") {
            // Takes the first run of digits from the server text, so "wait 12 seconds" gives "12".
            // With no digits, the generic slow-mode wording is used instead.
            val seconds = serverErrorMessage()?.let { Regex("\\d+").find(it)?.value }
            return seconds?.let { ru(lang, "Медленный режим: подождите ${it} с", "Slow mode: wait ${it}s") }
                ?: ru(lang, "Медленный режим: подождите немного", "Slow mode: wait a moment")
        }
        if (code == "community_limit_reached") {
            val max = serverErrorMessage()?.let { Regex("\\d+").find(it)?.value }
            // When the text has no number, nothing is returned here and control falls through to
            // the general code lookup below.
            if (max != null) return ru(
                lang,
                "Можно вести не больше $max сообществ. Удалите одно, чтобы создать новое",
                "You can run at most $max communities. Delete one to create another",
                "Du darfst höchstens $max Communitys führen. Lösche eine, um eine neue zu erstellen",
            )
        }
    }
    // Reached for every error that did not return above, including the special codes whose text
    // lacked a number.
    val apiMessage = apiErrorMessage(serverErrorCode(), lang)
    if (apiMessage != null) return apiMessage
    val network = when (this) {
        is SocketTimeoutException ->
            ru(lang, "Сервер долго не отвечает", "The server is taking too long to answer")
        is UnknownHostException, is ConnectException ->
            ru(lang, "Нет подключения к интернету", "No internet connection")
        is IOException ->
            ru(lang, "Проблема со связью, проверьте интернет", "Connection problem, check your internet")
        is HttpException -> when (code()) {
            // These HTTP statuses are matched only when no earlier code lookup produced a message.
            // Any other status outside 500..599 yields null and drops to the fallback.
            401 -> ru(lang, "Сессия истекла, войдите заново", "Your session expired, sign in again")
            403 -> ru(lang, "Недостаточно прав для этого действия", "Not enough permissions for this action")
            404 -> ru(lang, "Данные не найдены", "Not found")
            409 -> ru(lang, "Это действие уже выполнено", "This action was already applied")
            413 -> ru(lang, "Файл слишком большой", "The file is too large")
            422 -> ru(lang, "Проверьте введённые данные", "Check the data you entered")
            429 -> ru(lang, "Слишком много попыток, подождите немного", "Too many attempts, wait a bit")
            in 500..599 -> ru(lang, "Сервер временно недоступен, попробуйте позже", "The server is temporarily unavailable, try again later")
            else -> null
        }
        else -> null
    }
    // Known network or HTTP failures get the action prefix, for example "Save: No internet
    // connection".
    if (network != null) return if (action != null) "$action: $network" else network

    // Prefer the server's own text; the generic fallback alone collapses to the action label.
    val serverMessage = serverErrorMessage()
    val fallback = ru(lang, "Что-то пошло не так, попробуйте ещё раз", "Something went wrong, try again")
    val body = serverMessage ?: fallback
    return when {
        action == null -> body
        body == fallback -> action
        else -> "$action: $body"
    }
}

fun Throwable.userFacingMessage(action: String? = null): String =
    userFacingMessage(ApiErrorLanguage.current, action)

/**
 * Maps the flag to Russian or English only, so this overload never selects German.
 */
fun Throwable.userFacingMessage(isRussian: Boolean, action: String? = null): String =
    userFacingMessage(
        if (isRussian) com.belvalor.shared.data.settings.AppLanguage.Russian else com.belvalor.shared.data.settings.AppLanguage.English,
        action,
    )

internal fun ru(lang: AppLanguage, ru: String, en: String, de: String? = null): String =
    when (lang) {
        AppLanguage.Russian -> ru
        AppLanguage.English -> en
        // Falls back to English when no German text is passed, which is the case for most calls in
        // this file.
        AppLanguage.German -> de ?: en
    }
