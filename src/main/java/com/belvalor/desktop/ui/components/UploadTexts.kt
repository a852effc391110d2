package com.belvalor.desktop.ui.components

/** Подписи стадий загрузки. */
data class UploadTexts(
    val sending: String = "Загрузка",
    val finishing: String = "Обновляем…",
    val done: String = "Готово",
    val failed: String = "Не загрузилось",
)
