package com.belvalor.shared.data.network

import com.belvalor.shared.data.settings.AppLanguage

/** Who/what: tracks the active settings language for user-visible API text. */
object ApiErrorLanguage {
    /**
     * Volatile so a language change from one thread is seen by readers on others.
     */
    @Volatile
    var current: AppLanguage = AppLanguage.Russian

    /**
     * Any value other than Russian reads as false; setting false selects English.
     */
    var isRussian: Boolean
        get() = current == AppLanguage.Russian
        set(value) {
            current = if (value) AppLanguage.Russian else AppLanguage.English
        }
}
