package com.belvalor.shared.data.network

/**
 * Тело запроса с режимом витрины.
 */
data class ShowcaseModeRequest(val mode: String)
