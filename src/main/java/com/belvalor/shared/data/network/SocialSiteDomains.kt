package com.belvalor.shared.data.network

/**
 * Список доступных доменов сайта.
 */
data class SocialSiteDomains(
    val domains: List<String> = emptyList(),
)
