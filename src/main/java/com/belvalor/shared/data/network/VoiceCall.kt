package com.belvalor.shared.data.network

/**
 * исход voice-запроса. [Ok] — успешный ответ с данными, [Failed] — ошибка
 * с кодом и необязательным сообщением.
 */
sealed interface VoiceCall<out T> {
    data class Ok<T>(val value: T) : VoiceCall<T>
    /**
     * typed as VoiceCall<Nothing>, so thanks to out T one Failed value fits any VoiceCall<T>.
     */
    data class Failed(val code: String, val message: String = "") : VoiceCall<Nothing>
}
