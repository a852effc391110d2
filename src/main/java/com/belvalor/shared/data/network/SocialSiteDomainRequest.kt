package com.belvalor.shared.data.network

/**
 * Тело запроса с выбранным пользователем доменом сайта.
 */
data class SocialSiteDomainRequest(
    val domain: String,
)
